/* Stand-in for the AppLovin MAX SDK, an ad service that is not here: not AppLovin's code. */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;

/** A full-screen ad, shown as a Dialog: a tap on it is a click, dismissing it closes the ad. */
public class MaxInterstitialAd implements MaxAd {
    /** The error code of a load with no ad to fill it. */
    public static final int NO_FILL = 204;
    private static boolean fill = true;

    private final String adUnitId;
    Activity activity;
    MaxAdListener listener;
    private boolean ready;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
        this.activity = activity;
    }

    /** For tests only: whether loads fill from now on. */
    public static void setFill(boolean fills) {
        fill = fills;
    }

    static void load(MaxAd ad, String adUnitId, MaxAdListener listener, Runnable filled) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fill) {
                filled.run();
                listener.onAdLoaded(ad);
            } else {
                listener.onAdLoadFailed(adUnitId, NO_FILL);
            }
        });
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        load(this, adUnitId, listener, () -> ready = true);
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        ready = false;
        View ad = new View(activity);
        ad.setBackgroundColor(Color.DKGRAY);
        ad.setOnClickListener(v -> listener.onAdClicked(this));
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(ad);
        dialog.setOnDismissListener(d -> onClosed());
        dialog.show();
        onDisplayed();
    }

    void onDisplayed() {
        listener.onAdDisplayed(this);
    }

    void onClosed() {
        listener.onAdHidden(this);
    }
}
