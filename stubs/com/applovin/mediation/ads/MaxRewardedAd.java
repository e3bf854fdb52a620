/* Stand-in for the AppLovin MAX SDK, an ad service that is not here: not AppLovin's code. */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

/** A rewarded ad, one per unit id in the app: watched to its close, it rewards 1. */
public class MaxRewardedAd extends MaxInterstitialAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, activity);
    }

    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null || ad.activity.getApplication() != activity.getApplication()) {
            ad = new MaxRewardedAd(adUnitId, activity);
            instances.put(adUnitId, ad);
        }
        ad.activity = activity;
        return ad;
    }

    @Override
    void onDisplayed() {
        super.onDisplayed();
        ((MaxRewardedAdListener) listener).onRewardedVideoStarted(this);
    }

    @Override
    void onClosed() {
        ((MaxRewardedAdListener) listener).onRewardedVideoCompleted(this);
        ((MaxRewardedAdListener) listener).onUserRewarded(this, () -> 1);
        super.onClosed();
    }
}
