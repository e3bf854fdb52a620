/*
 * Drives Google Play purchases for the game. Product ids per type, the validation mode and two
 * flags are static, so every instance shares them and they survive unRegisterIab. registerIab must
 * run before any purchase call, since it supplies the Activity, the billing service and the store
 * of finished products. purchaseItem opens the purchase screen under request code 10001;
 * onActivityResult reports a failure straight to the game and sends a success through
 * reportPurchase. finishTransaction then consumes or records the product, and retryPurchase
 * reports owned products that were never finished.
 */
package com.fenvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.billing.BillingService;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import wj.utils.WJLog;
import wj.utils.WJUtils;

/**
 * In-app billing through Google Play. Results go to the game as message 143 (1 bought, 0 not,
 * with the product id) and, for each subscription on message 128, 144 (1 owned, 0 expired).
 */
public class LBGoogleIabUtils {
    public enum LBIabType { CONSUMABLE, ENTITLEMENT, SUBSCRIPTION }

    /** NONE reports a purchase to the game at once; SERVER hands it to requestServerValidation. */
    public enum ValidationType { NONE, SERVER }

    public static final int REQUEST_CODE_PURCHASE = 10001;
    public static final int MSG_PURCHASE_RESULT = 143;
    public static final int MSG_SUBSCRIPTION_STATE = 144;

    /**
     * A type that was never set reads as an empty list through productIdsOf.
     */
    private static final Map<LBIabType, List<String>> productIds = new EnumMap<>(LBIabType.class);
    private static ValidationType validationType = ValidationType.NONE;
    private static boolean logEnabled;
    private static boolean consumeEntitlement;

    private LBMaxUtils utils;
    private BillingService billing;
    private Activity activity;
    /** Entitlements the game has finished; they stay owned. */
    private SharedPreferences finished;
    /**
     * Holds only the latest product sent to purchaseItem; the next purchase screen's result is
     * reported under this id.
     */
    private String purchasingId;

    /** value: the product ids of that type, comma separated. */
    public static void setIabInfo(LBIabType iabType, String value) {
        // The split does no trimming: "a,b" gives [a, b], but "a, b" gives [a, " b"]; null gives
        // an empty list.
        productIds.put(iabType, value == null ? Collections.<String>emptyList() : Arrays.asList(value.split(",")));
    }

    public static void setValidationType(ValidationType type) {
        validationType = type;
    }

    public static void enableIabLog() {
        logEnabled = true;
    }

    public static void enableConsumeEntitlementInTesting(boolean enable) {
        consumeEntitlement = enable;
    }

    private static void iabLog(String msg) {
        if (logEnabled) WJLog.LOGD("Google IAB - " + msg);
    }

    private static List<String> productIdsOf(LBIabType iabType) {
        return productIds.getOrDefault(iabType, Collections.<String>emptyList());
    }

    public void registerIab(Activity activity, LBMaxUtils utils) {
        this.activity = activity;
        this.utils = utils;
        billing = new BillingService(activity);
        // Kept in SharedPreferences, so retryPurchase still skips finished entitlements after a
        // restart.
        finished = activity.getSharedPreferences("iab_finished", Context.MODE_PRIVATE);
        iabLog("Registered.");
    }

    public void unRegisterIab() {
        iabLog("Unregistered.");
        // Only billing and activity are dropped; purchase calls fail on them until registerIab
        // runs again.
        billing = null;
        activity = null;
    }

    public void purchaseItem(String productId) {
        iabLog("Purchase " + productId);
        purchasingId = productId;
        String type = productIdsOf(LBIabType.SUBSCRIPTION).contains(productId) ? BillingService.TYPE_SUBS : BillingService.TYPE_INAPP;
        activity.startActivityForResult(billing.getBuyIntent(productId, type), REQUEST_CODE_PURCHASE);
    }

    /** Claims the purchase screen's result; false for any other. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PURCHASE) return false;
        // A result counts as bought only if the screen returned RESULT_OK with data whose response
        // code is RESPONSE_OK; a missing code reads as -1, so that result does not count.
        boolean bought = resultCode == Activity.RESULT_OK && data != null
                && data.getIntExtra(BillingService.RESPONSE_CODE, -1) == BillingService.RESPONSE_OK;
        iabLog("Purchase " + purchasingId + (bought ? " bought." : " not bought."));
        if (bought) {
            reportPurchase(purchasingId);
        } else {
            // A failed purchase is reported as 0 in both validation modes.
            WJUtils.call_cpp_back(0, purchasingId, MSG_PURCHASE_RESULT);
        }
        return true;
    }

    private void reportPurchase(String productId) {
        if (validationType == ValidationType.SERVER) {
            // In SERVER mode nothing is sent to the game from here.
            utils.requestServerValidation(productId);
        } else {
            WJUtils.call_cpp_back(1, productId, MSG_PURCHASE_RESULT);
        }
    }

    /** A consumable is consumed; an entitlement stays owned unless consumed in testing. */
    public void finishTransaction(String productId) {
        // && binds tighter than ||, so consumable ids are always consumed and entitlement ids only
        // while consumeEntitlement is on.
        if (productIdsOf(LBIabType.CONSUMABLE).contains(productId) || consumeEntitlement && productIdsOf(LBIabType.ENTITLEMENT).contains(productId)) {
            iabLog("Consume " + productId + " : " + billing.consumePurchase(productId));
        } else {
            iabLog("Finish " + productId);
            // Every other id, subscriptions and unknown ones included, is recorded as finished;
            // apply writes in the background.
            finished.edit().putBoolean(productId, true).apply();
        }
    }

    /** Reports again each owned product that the game has not finished. */
    public void retryPurchase() {
        // Only in-app products are checked: consumed ones are no longer owned and finished ones
        // are skipped, so an owned consumable that was never finished is reported again.
        for (String productId : billing.getPurchases(BillingService.TYPE_INAPP)) {
            if (!finished.getBoolean(productId, false)) reportPurchase(productId);
        }
    }

    public void checkSubscriptionExpiryTime() {
        List<String> owned = billing.getPurchases(BillingService.TYPE_SUBS);
        // Walks the configured subscriptions, not the owned ones, so each configured id gets
        // exactly one 144 message and owned ids that are not configured get none.
        for (String productId : productIdsOf(LBIabType.SUBSCRIPTION)) {
            boolean isOwned = owned.contains(productId);
            iabLog("Subscription " + productId + (isOwned ? " owned." : " expired."));
            WJUtils.call_cpp_back(isOwned ? 1 : 0, productId, MSG_SUBSCRIPTION_STATE);
        }
    }
}
