/*
 * Runs the platform layer for the game: on create it turns on its logs, starts it with this
 * Activity, gives it each purchase type's product ids read from meta-data, and then registers
 * purchases. Every Activity result is passed on to it, and purchases are unregistered before the
 * Activity is destroyed.
 */
package com.fenvabex.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvabex.utils.LBGoogleIabUtils;
import com.fenvabex.utils.LBMaxUtils;

import wj.utils.WJUtilsInterface;

/** The game's Activity: starts the platform layer and hands it the purchase screen's results. */
public class GameActivity extends Activity implements WJUtilsInterface {
    final LBMaxUtils utils = new LBMaxUtils();

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LBMaxUtils.enableMaxLog();
        utils.enableIabLog();
        utils.start(this);
        // A type's string form is its name, so the keys read are IAB_CONSUMABLE, IAB_ENTITLEMENT
        // and IAB_SUBSCRIPTION.
        for (LBGoogleIabUtils.LBIabType type : LBGoogleIabUtils.LBIabType.values()) {
            utils.setIabInfo(type, utils.getMetaData("IAB_" + type));
        }
        utils.registerIap();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        utils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        utils.unRegisterIap();
        super.onDestroy();
    }
}
