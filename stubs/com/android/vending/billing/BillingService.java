/*
 * Stand-in for Google Play billing, which no registry serves: not Google's library. It keeps what
 * the app owns in the app's SharedPreferences, and the purchase screen it names is left unpaid,
 * nothing bought, unless a test's own call to markNextPurchasePaid() pays the next one.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class BillingService {
    public static final String TYPE_INAPP = "inapp";
    public static final String TYPE_SUBS = "subs";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;

    private static boolean nextPurchasePaid;
    private final SharedPreferences owned;

    public BillingService(Context context) {
        owned = context.getSharedPreferences("play_billing_owned", Context.MODE_PRIVATE);
    }

    /** The purchase screen for productId, of TYPE_INAPP or TYPE_SUBS. */
    public Intent getBuyIntent(String productId, String type) {
        return new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", productId).putExtra("type", type);
    }

    /** The product ids owned, of TYPE_INAPP or TYPE_SUBS. */
    public List<String> getPurchases(String type) {
        List<String> productIds = new ArrayList<>();
        for (String productId : owned.getAll().keySet()) {
            if (type.equals(owned.getString(productId, null))) productIds.add(productId);
        }
        return productIds;
    }

    /** Uses up an owned product, which can then be bought again. */
    public boolean consumePurchase(String productId) {
        if (!owned.contains(productId)) return false;
        owned.edit().remove(productId).apply();
        return true;
    }

    /** The player leaves the purchase screen of buyIntent: its result for the Activity. */
    public static Instrumentation.ActivityResult leavePurchaseScreen(Context context, Intent buyIntent) {
        if (!nextPurchasePaid) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra(RESPONSE_CODE, RESPONSE_USER_CANCELED));
        }
        nextPurchasePaid = false;
        String productId = buyIntent.getStringExtra("productId");
        new BillingService(context).owned.edit().putString(productId, buyIntent.getStringExtra("type")).apply();
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra(RESPONSE_CODE, RESPONSE_OK).putExtra("productId", productId));
    }

    public static void markNextPurchasePaid() {
        nextPurchasePaid = true;
    }
}
