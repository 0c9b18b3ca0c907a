// Stand-in for Google's consent SDK (com.google.ads.consent): the consent form is a plain
// AlertDialog showing the privacy policy URL, with a button for each ad option asked for.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URL;

/**
 * The builder collects a context, privacy URL, listener and ad options; show opens a
 * non-cancelable dialog whose buttons save the chosen status and notify the listener.
 */
public class ConsentForm
{
    private final Context context;
    private final URL privacyUrl;
    private final ConsentFormListener listener;
    private final boolean personalizedAdsOption;
    private final boolean nonPersonalizedAdsOption;

    private ConsentForm(Builder builder)
    {
        context = builder.context;
        privacyUrl = builder.privacyUrl;
        listener = builder.listener;
        personalizedAdsOption = builder.personalizedAdsOption;
        nonPersonalizedAdsOption = builder.nonPersonalizedAdsOption;
    }

    /**
     * Reports loaded at once with nothing fetched; the real SDK loads its form asynchronously and
     * may report an error.
     */
    public void load()
    {
        listener.onConsentFormLoaded();
    }

    public void show()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context).setMessage(privacyUrl.toString()).setCancelable(false);
        if (personalizedAdsOption)
            dialog.setPositiveButton("Personalized ads", choose(ConsentStatus.PERSONALIZED));
        if (nonPersonalizedAdsOption)
            dialog.setNegativeButton("Non-personalized ads", choose(ConsentStatus.NON_PERSONALIZED));
        dialog.show();
        listener.onConsentFormOpened();
    }

    private DialogInterface.OnClickListener choose(final ConsentStatus status)
    {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConsentInformation.getInstance(context).setConsentStatus(status);
                dialog.dismiss();
                listener.onConsentFormClosed(status, false);
            }
        };
    }

    public static class Builder
    {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;

        public Builder(Context context, URL privacyUrl)
        {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener)
        {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption()
        {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption()
        {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public ConsentForm build()
        {
            if (privacyUrl == null)
                throw new IllegalArgumentException("A consent form needs a privacy policy URL.");
            return new ConsentForm(this);
        }
    }
}
