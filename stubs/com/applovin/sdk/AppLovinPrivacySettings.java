/* Stand-in for the AppLovin MAX SDK, an ad service that is not here: not AppLovin's code. */
package com.applovin.sdk;

import android.content.Context;

/** The user's consent, kept in the app's SharedPreferences. */
public class AppLovinPrivacySettings {
    private static final String KEY = "has_user_consent";

    public static boolean hasUserConsent(Context context) {
        return context.getSharedPreferences("applovin_privacy", Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public static void setHasUserConsent(boolean hasUserConsent, Context context) {
        context.getSharedPreferences("applovin_privacy", Context.MODE_PRIVATE).edit().putBoolean(KEY, hasUserConsent).apply();
    }
}
