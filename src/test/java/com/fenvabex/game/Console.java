/*
 * Drives the game's Activity line by line under Robolectric. start resets static state that a new
 * process would not carry and builds the Activity into the shared controller. run turns one line
 * into a click, a dialog action, a purchase-screen result, a restart, clock time or a game
 * message, then runs the main looper's pending tasks. console feeds standard input to run until
 * the input ends or the Activity is finishing.
 */
package com.fenvabex.game;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.BillingService;
import com.applovin.mediation.ads.MaxAdView;
import com.fenvabex.utils.LBMaxUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import wj.utils.WJUtils;

/**
 * The game's stand-in: starts the game's Activity under Robolectric and runs the lines of standard
 * input: "N param" sends message N, "?N param" prints its answer, "wait S" lets S seconds pass,
 * "tap banner", "tap ad", "close ad", "leave purchase" are the player's, "restart" starts the
 * Activity again. Each call_cpp_back is printed as "→ N functionParam retParam".
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    /**
     * Shared with JobsTest; restart replaces it with a new Activity.
     */
    static ActivityController<GameActivity> controller;

    /** Starts the game's Activity as in a new process. */
    static GameActivity start() throws Exception {
        // Sets the private statics GDPRConsentStatus to "00" and advertisingId to null by
        // reflection, since statics outlive the previous Activity.
        for (String[] value : new String[][] {{"GDPRConsentStatus", "00"}, {"advertisingId", null}}) {
            Field field = LBMaxUtils.class.getDeclaredField(value[0]);
            field.setAccessible(true);
            field.set(null, value[1]);
        }
        LBMaxUtils.iabUtils = null;
        // Clearing the record here means each start's calls begin empty.
        ShadowWJUtils.calls.clear();
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        return controller.get();
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        // Searches depth first in child order and returns the first match, or null when there is
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs one line; the answer of "?N param", else "". */
    static String run(String line) {
        // Splits once: "12 ,-2,-1,0" gives the number 12 and the param ",-2,-1,0"; a bare "13"
        // gets the param "".
        String[] words = line.trim().split(" ", 2);
        String param = words.length > 1 ? words[1] : "";
        GameActivity activity = controller.get();
        // Matches the whole trimmed line, so a player action with extra words falls through to the
        // number parsing below.
        switch (line.trim()) {
            case "tap banner":
                find(activity.getWindow().getDecorView(), MaxAdView.class).performClick();
                break;
            case "tap ad":
                ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0).performClick();
                break;
            case "close ad":
                ShadowDialog.getLatestDialog().dismiss();
                break;
            case "leave purchase":
                // Takes the purchase screen that an earlier 140 message opened; this line needs
                // one to have been opened.
                Intent buy = shadowOf(activity).getNextStartedActivityForResult().intent;
                // The purchase is bought only if markNextPurchasePaid was called; otherwise it is
                // cancelled.
                Instrumentation.ActivityResult result = BillingService.leavePurchaseScreen(activity, buy);
                shadowOf(activity).receiveResult(buy, result.getResultCode(), result.getResultData());
                break;
            case "restart":
                // The old Activity runs through onDestroy; unlike start, nothing static is reset,
                // and the new Activity runs onCreate again.
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(GameActivity.class).setup();
                break;
            default:
                if (words[0].equals("wait")) {
                    // Seconds become rounded milliseconds: "wait 1.5" advances the main looper's
                    // clock by 1500 ms and runs every task that falls due along the way.
                    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.round(Double.parseDouble(param) * 1000)));
                } else if (words[0].startsWith("?")) {
                    // Answered at once, returning before the idle below.
                    return WJUtils.sendRetStringMessage(Integer.parseInt(words[0].substring(1)), param);
                } else {
                    WJUtils.sendMessage(Integer.parseInt(words[0]), param);
                }
        }
        // sendMessage only queues on the main Handler, so the message and any tasks it posts run
        // here before run returns.
        shadowOf(getMainLooper()).idle();
        return "";
    }

    @Test
    public void console() throws Exception {
        ShadowLog.stream = System.out;
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            String answer = run(line);
            // Only "?" lines print their answer.
            if (line.startsWith("?")) System.out.println(answer);
            Intent started = shadowOf(controller.get()).getNextStartedActivity();
            if (started != null) System.out.println("started " + started.toUri(0));
            // Ends after an exit message that canExitGame allowed.
            if (controller.get().isFinishing()) {
                System.out.println("the game has ended");
                return;
            }
        }
    }
}
