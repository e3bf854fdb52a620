/* Stand-in for the AppLovin MAX SDK, an ad service that is not here: not AppLovin's code. */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Consent applies to the user when the system property applovin.consentApplies is true (not by
 * default); the SDK's start answers a second later on the main looper.
 */
public class AppLovinSdk {
    private static final AppLovinSdk instance = new AppLovinSdk();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static AppLovinSdk getInstance(Context context) {
        return instance;
    }

    /** Only MAX mediation is stood in for. */
    public void setMediationProvider(String provider) {
    }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        AppLovinSdkConfiguration.ConsentDialogState state = Boolean.getBoolean("applovin.consentApplies")
                ? AppLovinSdkConfiguration.ConsentDialogState.APPLIES : AppLovinSdkConfiguration.ConsentDialogState.DOES_NOT_APPLY;
        new Handler(Looper.getMainLooper()).postDelayed(() -> listener.onSdkInitialized(new AppLovinSdkConfiguration(state)), 1000);
    }
}
