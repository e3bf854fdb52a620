/*
 * Checks the game end to end. Each test builds a fresh Activity with Console.start, drives it with
 * Console.run lines, and asserts on answers, on views found in the window, on what billing records
 * as owned and on the call_cpp_back calls that ShadowWJUtils records. Time passes only through
 * "wait" lines, so each delay is pinned between two clock readings. @After undoes the static
 * settings a test may change, so they do not reach the next test.
 */
package com.fenvabex.game;

import static com.fenvabex.game.Console.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.vending.billing.BillingService;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.fenvabex.utils.LBGoogleIabUtils;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The jobs of ../shared/JOBS.md, each through the game's Activity and the game's messages. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The same static list that Console.start clears; restart does not clear it.
     */
    private final List<String> calls = ShadowWJUtils.calls;

    @After
    public void resetSettings() {
        // Each of these is static or process-wide and would otherwise carry into later tests.
        System.clearProperty("applovin.consentApplies");
        MaxInterstitialAd.setFill(true);
        LBGoogleIabUtils.setValidationType(LBGoogleIabUtils.ValidationType.NONE);
        LBGoogleIabUtils.enableConsumeEntitlementInTesting(false);
    }

    private static View banner(GameActivity activity) {
        View view = Console.find(activity.getWindow().getDecorView(), MaxAdView.class);
        // The parent is the container whose placement and background are checked; the result is
        // null once no MaxAdView is left.
        return view == null ? null : (View) view.getParent();
    }

    @Test
    public void startCachesAdsOnceTheSdkHasStarted() throws Exception {
        Console.start();
        assertEquals("00", run("?138"));
        assertEquals("0", run("?118"));
        // The answers change only after the clock moves 1.5 s.
        run("wait 1.5");
        assertEquals("11", run("?138"));
        assertEquals("1", run("?118"));
        assertEquals("1", run("?52"));
        assertEquals("0", run("?79"));
        // A number the game does not know answers "".
        assertEquals("", run("?999"));
    }

    @Test
    public void consentIsAskedOfAnEuUserAndCachingStartsOnce() throws Exception {
        // Set before start so it is in effect while the Activity is created; @After clears it.
        System.setProperty("applovin.consentApplies", "true");
        GameActivity activity = Console.start();
        run("wait 5");
        assertEquals("10", run("?138"));
        assertEquals("0", run("?118"));
        // Five seconds in, 131 has not been sent; by 11 seconds it has.
        assertFalse(calls.contains("131 0"));
        run("wait 6");
        assertTrue(calls.contains("131 0"));
        run("132 0");
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        // Even after a refusal, ?118 turns to "1" after another 0.5 s.
        run("wait 0.5");
        assertEquals("1", run("?118"));
        run("132 1");
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertEquals("1", run("?118"));
        // After a restart, the same 1.5 s wait as a plain start is enough, with no consent wait.
        run("restart");
        run("wait 1.5");
        assertEquals("11", run("?138"));
        assertEquals("1", run("?118"));
    }

    @Test
    public void bannerShowsAtTheTopOnceLoadedHidesAndIsRemoved() throws Exception {
        GameActivity activity = Console.start();
        // Set before the banner is made.
        activity.utils.setBannerBackgroundColor(Color.RED);
        run("wait 1");
        run("12 ,-2,-1,0");
        View banner = banner(activity);
        assertEquals("Y", run("?36"));
        assertEquals("N", run("?57"));
        // The banner exists but stays invisible until its ad loads, which takes under 2 s.
        assertEquals(View.INVISIBLE, banner.getVisibility());
        run("wait 2");
        assertEquals("Y", run("?57"));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(50, params.height);
        assertEquals(Color.RED, ((ColorDrawable) banner.getBackground()).getColor());
        run("tap banner");
        // The click is the last call recorded.
        assertEquals("122 0 1", calls.get(calls.size() - 1));
        run("13");
        assertEquals("N", run("?36"));
        assertEquals("N", run("?57"));
        run("35");
        // After 35, no MaxAdView is left in the window.
        assertNull(banner(activity));
        // The banner can be made again after it has been removed.
        run("132 1");
        run("12 ,0,-1");
        run("wait 2");
        assertEquals("Y", run("?57"));
    }

    @Test
    @Config(qualifiers = "xlarge-mdpi")
    public void bannerAtTheBottomIs90DpTallOnATablet() throws Exception {
        GameActivity activity = Console.start();
        run("wait 3");
        run("12 ,0,-2");
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banner(activity).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(90, params.height);
        // ?102 answers the screen width in px together with the banner height.
        assertEquals("{" + activity.getResources().getDisplayMetrics().widthPixels + ",90}", run("?102"));
    }

    @Test
    public void interstitialShowsAndLoadsTheNextOnClose() throws Exception {
        Console.start();
        run("wait 1.5");
        run("31");
        run("tap ad");
        // While the ad is on screen, no next one is ready.
        assertEquals("0", run("?118"));
        run("close ad");
        // Exactly these three calls, in this order, and no others since start.
        assertEquals(List.of("119 0", "122 0 2", "120 0"), calls);
        assertEquals("1", run("?118"));
    }

    @Test
    public void rewardedVideoRewardsOnCloseAndLoadsTheNext() throws Exception {
        Console.start();
        run("wait 1.5");
        run("51");
        run("tap ad");
        run("close ad");
        // The reward call comes after the click and before the last call.
        assertEquals(List.of("54 0", "122 0 3", "53 1", "55 0"), calls);
        assertEquals("1", run("?52"));
    }

    @Test
    public void failedLoadsAreTriedAgainEvery5sAndAShowWhenNotReadyLoadsAfter2500ms() throws Exception {
        // Fill is off during start-up, so no interstitial is ready when 31 is sent.
        MaxInterstitialAd.setFill(false);
        Console.start();
        run("wait 1.5");
        MaxInterstitialAd.setFill(true);
        run("31");
        // 2.4 s after the show request nothing is ready; 0.1 s later, at 2.5 s, it is.
        run("wait 2.4");
        assertEquals("0", run("?118"));
        run("wait 0.1");
        assertEquals("1", run("?118"));
        // Counting from start, the rewarded video is still not ready at 6.4 s and is ready at 6.5
        // s.
        run("wait 2.4");
        assertEquals("0", run("?52"));
        run("wait 0.1");
        assertEquals("1", run("?52"));
    }

    @Test
    public void purchasesAreReportedFinishedRetriedAndSubscriptionsChecked() throws Exception {
        Console.start();
        // The purchases below go through the Activity that restart created.
        run("restart");
        run("140 coins_100");
        // No paid mark was set, so the screen is left unpaid and 143 reports 0.
        run("leave purchase");
        assertEquals("143 0 coins_100", calls.get(0));
        for (String productId : new String[] {"coins_100", "remove_ads", "vip_monthly"}) {
            BillingService.markNextPurchasePaid();
            run("140 " + productId);
            run("leave purchase");
        }
        assertEquals(List.of("143 1 coins_100", "143 1 remove_ads", "143 1 vip_monthly"), calls.subList(1, 4));
        calls.clear();
        // vip_monthly is a subscription, so retry reports only the two in-app products; the list
        // is sorted because getPurchases follows the preferences map's order.
        run("142");
        assertEquals(List.of("143 1 coins_100", "143 1 remove_ads"), calls.stream().sorted().toList());
        run("141 coins_100");
        run("141 remove_ads");
        calls.clear();
        // After 141 for both, retry reports nothing: coins_100 is no longer owned and remove_ads
        // is marked finished.
        run("142");
        // 128 reports each configured subscription: vip_monthly as owned and vip_yearly as not.
        run("128");
        assertEquals(List.of("144 1 vip_monthly", "144 0 vip_yearly"), calls);
        assertEquals(List.of("remove_ads"), new BillingService(Console.controller.get()).getPurchases(BillingService.TYPE_INAPP));
    }

    @Test
    public void entitlementsAreConsumedInTestingAndServerValidationReportsNothing() throws Exception {
        GameActivity activity = Console.start();
        activity.utils.enableConsumeEntitlementInTesting();
        // With both settings on, 141 consumes the entitlement and the paid purchase sends nothing
        // to the game.
        activity.utils.setIabValidationType(LBGoogleIabUtils.ValidationType.SERVER);
        BillingService.markNextPurchasePaid();
        run("140 remove_ads");
        run("leave purchase");
        run("141 remove_ads");
        assertTrue(calls.isEmpty());
        assertTrue(new BillingService(activity).getPurchases(BillingService.TYPE_INAPP).isEmpty());
        // Request code 1 is not the purchase screen's, so nothing is reported.
        activity.utils.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(BillingService.RESPONSE_CODE, 0));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void deviceIdsStayTheSame() throws Exception {
        Console.start();
        String advertisingId = run("?105");
        // Polls up to 100 times at 20 ms intervals, about 2 s, until the answer is non-empty.
        for (int i = 0; i < 100 && advertisingId.isEmpty(); i++) {
            Thread.sleep(20);
            advertisingId = run("?105");
        }
        assertFalse(advertisingId.isEmpty());
        assertEquals(advertisingId, run("?105"));
        String openUdid = run("?112");
        assertFalse(openUdid.isEmpty());
        run("restart");
        // The OpenUDID answer survives a restart.
        assertEquals(openUdid, run("?112"));
    }

    @Test
    public void appInfoMoreGamesAndLeavingTheGame() throws Exception {
        GameActivity activity = Console.start();
        assertEquals("googleplay", run("?78"));
        assertEquals("googleplay", run("?126"));
        assertEquals("{320,50}", run("?102"));
        run("19");
        run("145");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.moregames.example/MoreGame/get.jsp?devicetype=GooglePlay", started.getDataString());
        assertFalse(activity.isFinishing());
        // Per onHandleMessage, finishing here means canExitGame returned true.
        run("146");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logLinesGoToTheAndroidLog() throws Exception {
        Console.start();
        run("140 coins_100");
        // Lines are read under WJLog's tag; the purchase line carries iabLog's "Google IAB - "
        // prefix.
        List<String> lines = ShadowLog.getLogsForTag("WJLog").stream().map(item -> item.msg).toList();
        assertTrue(lines.contains("AppLovin Max Mediation - AppLovin Max Utils Start."));
        assertTrue(lines.contains("Google IAB - Purchase coins_100"));
    }
}
