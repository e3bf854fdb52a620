/* Stand-in for the AppLovin MAX SDK, an ad service that is not here: not AppLovin's code. */
package com.applovin.mediation.ads;

import android.content.Context;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

/** A banner: a tap on it is a click on the ad. */
public class MaxAdView extends View implements MaxAd {
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        setOnClickListener(v -> listener.onAdClicked(this));
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (!destroyed) MaxInterstitialAd.load(this, adUnitId, listener, () -> { });
    }

    public void destroy() {
        destroyed = true;
    }
}
