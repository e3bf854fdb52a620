/*
 * Runs the game's ads through the AppLovin MAX SDK and hands in-app purchases to an
 * LBGoogleIabUtils helper, as a WJUtils subclass driven by the game's native side. start
 * initializes the SDK, then either caches banner, interstitial and rewarded ads at once or waits
 * until message 132 records the user's consent. Native code sends numbered action messages to
 * onHandleMessage and numbered queries to onHandleRetStringMessage. The ad listeners report events
 * back with call_cpp_back and numeric codes. The static fields hold the consent status,
 * advertising id and purchase helper, so every instance shares them.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import org.OpenUDID.OpenUDID_manager;

import wj.utils.WJLog;
import wj.utils.WJUtils;
import wj.utils.WJUtilsInterface;

public class LBMaxUtils extends WJUtils {
    /**
     * Values the third field of a showBanner parameter may hold; they are swapped for
     * RelativeLayout's top or bottom alignment rule, and any other value is passed to addRule
     * unchanged.
     */
    private static final int AD_POS_Y_TOP = -1;
    private static final int AD_POS_Y_BOTTOM = -2;

    private static String advertisingId;
    private static boolean logEnabled;
    /**
     * Starts as "00" and is replaced by "10" or "11" once SDK initialization picks a consent
     * branch; message 138 returns it as is.
     */
    private static String GDPRConsentStatus = "00";
    public static LBGoogleIabUtils iabUtils;

    ///////////////////////////////////////////////////////////////////////////
    /////////////////////////// Ads Related Data //////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    private String bannerUnitId;
    private String interstitialUnitId;
    private String rewardedVideoUnitId;

    private MaxAdView bannerView = null;
    private RelativeLayout bannerViewContainer = null;
    private boolean bannerLoaded = false;
    private boolean bannerDisplayed = false;
    private boolean bannerVisible = false;
    /**
     * Read only when the banner container is first created, so a colour set after the first
     * showBanner does not change an existing container.
     */
    private int bannerBgColor = Color.WHITE;
    private MaxInterstitialAd interstitial = null;
    private MaxRewardedAd rewardedVideo = null;

    public void setBannerBackgroundColor(final int bgColor) {
        bannerBgColor = bgColor;
    }

    /**
     * Static, so one call turns on maxLogDebug output for every instance; the GDPR messages call
     * WJLog directly and are logged whether or not this was called.
     */
    public static void enableMaxLog () {
        logEnabled = true;
    }

    private void maxLogDebug (String msg) {
        if (logEnabled) WJLog.LOGD("AppLovin Max Mediation - " + msg);
    }

    @Override
    public void start(WJUtilsInterface activityInterface) {
        maxLogDebug("AppLovin Max Utils Start.");
        super.start(activityInterface);

        // The mediation provider is set on the SDK instance before initializeSdk is called.
        AppLovinSdk.getInstance(getActivity()).setMediationProvider("max");
        AppLovinSdk.initializeSdk(getActivity(), new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                // Ads are held back only when the consent dialog applies and no consent is stored;
                // any other combination takes the else branch and caches ads at once.
                if ( configuration.getConsentDialogState() == AppLovinSdkConfiguration.ConsentDialogState.APPLIES
                        && !AppLovinPrivacySettings.hasUserConsent(getActivity()) ) {
                    // EU user without consent yet: ask the game for consent before caching ads.
                    WJLog.LOGD("GDPR - Waiting for User Consent from EU User.");
                    // After 10 * 1000 ms the native side gets code 131; message 132 in
                    // onHandleMessage then stores the answer and starts caching.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            call_cpp_back(0, "", 131);
                        }
                    }, 10 * 1000);
                    GDPRConsentStatus = "10";
                } else {
                    WJLog.LOGD("GDPR - Non-EU User or Consent Already Set by EU User. Cache Ads On App Start.");
                    // Current user NOT in EU or user in EU and has given consent, start cache ads.
                    startCachingAds();
                    GDPRConsentStatus = "11";
                }
            }
        });
    }

    /**
     * Each start method builds its ad object at once but posts its first load with a delay: 2000
     * ms for the banner, 500 ms for the interstitial and rewarded video.
     */
    private void startCachingAds() {
        startMaxBanner();
        startMaxInterstitial();
        startMaxRewardedVideo();
    }

    public void startMaxBanner() {
        bannerUnitId = getMetaData("MAX_BANNER_ID");
        // Each call makes a new MaxAdView and overwrites the field; the container only receives a
        // banner view when showBanner creates it.
        bannerView = new MaxAdView( bannerUnitId, getActivity() );
        bannerView.setListener( bannerAdListener );
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bannerView.loadAd();
            }
        }, 2000);
        maxLogDebug("Start Caching Banner. Banner ID : " + bannerUnitId);
    }

    public void startMaxInterstitial() {
        interstitialUnitId = getMetaData("MAX_INTERSTITIAL_ID");
        maxLogDebug("Interstitial ID : " + interstitialUnitId);
        interstitial = new MaxInterstitialAd(interstitialUnitId, getActivity());
        interstitial.setListener(interstitialAdListener);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interstitial.loadAd();
            }
        }, 500);
    }

    public void startMaxRewardedVideo() {
        rewardedVideoUnitId = getMetaData("MAX_VIDEO_ID");
        maxLogDebug("Rewarded Video Id : " + rewardedVideoUnitId);
        rewardedVideo = MaxRewardedAd.getInstance(rewardedVideoUnitId, getActivity());
        rewardedVideo.setListener(rewardedVideoListener);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rewardedVideo.loadAd();
            }
        }, 500);
    }

    private MaxAdViewAdListener bannerAdListener = new MaxAdViewAdListener() {
        @Override
        public void onAdExpanded(final MaxAd ad) {
            maxLogDebug("Banner Expanded.");
        }

        @Override
        public void onAdCollapsed(final MaxAd ad) {
            maxLogDebug("Banner Collapsed.");
        }

        // bannerVisible records that showBanner asked for the banner, so a load that finishes
        // after that request reveals the container here.
        @Override
        public void onAdLoaded(final MaxAd ad) {
            maxLogDebug("Banner Loaded.");
            bannerLoaded = true;
            if (bannerVisible) {
                bannerViewContainer.setVisibility(View.VISIBLE);
                bannerDisplayed = true;
                bannerViewContainer.requestLayout();
            }
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final int errorCode) {
            maxLogDebug("Banner Load Failed. Error Code - " + errorCode + ", Msg -" + adUnitId);
            // Clearing bannerLoaded keeps a later showBanner from making an empty container
            // visible.
            bannerLoaded = false;
            bannerDisplayed = false;
            if (bannerVisible) {bannerViewContainer.setVisibility(View.INVISIBLE);}
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            maxLogDebug("Banner Displayed.");
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            maxLogDebug("Banner Hidden.");
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            maxLogDebug("Banner Clicked.");
            // Clicks on all three ad types use code 122; the second argument "1", "2" or "3" tells
            // banner, interstitial and rewarded video apart.
            call_cpp_back(0, "1", 122);
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final int errorCode) {
            maxLogDebug("Banner Display Failed. Error Code - " + errorCode);
        }

    };

    private MaxAdListener interstitialAdListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(final MaxAd ad) {
            maxLogDebug("Interstitial Loaded.");
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final int errorCode) {
            maxLogDebug("Interstitial Load Failed. Error Code : " + errorCode + ", Msg - " + adUnitId);
            // Every failure schedules another load 5 s later, so repeated failures keep retrying
            // at that interval.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    interstitial.loadAd();
                }
            }, 5 * 1000);
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            maxLogDebug("Interstitial Displayed.");
            call_cpp_back(0, "", 119);
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            maxLogDebug("Interstitial Hidden.");
            // Reloads right after the ad closes so the next showInterstitial can find one ready.
            call_cpp_back(0, "", 120);
            interstitial.loadAd();
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            maxLogDebug("Interstitial Clicked.");
            call_cpp_back(0, "2", 122);
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final int errorCode) {
            // A display failure reloads without telling the native side, unlike display and hide.
            interstitial.loadAd();
        }
    };

    private MaxRewardedAdListener rewardedVideoListener = new MaxRewardedAdListener() {
        @Override
        public void onRewardedVideoStarted(final MaxAd ad) {
            maxLogDebug("Rewarded Video Started.");
        }

        @Override
        public void onRewardedVideoCompleted(final MaxAd ad) {
            maxLogDebug("Rewarded Video Completed.");
        }

        @Override
        public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
            maxLogDebug("Rewarded Video Reward User : " + reward.getAmount());
            // Code 53 is sent with 1 as the first argument; the reward amount is only logged and
            // is not passed on.
            call_cpp_back(1, "", 53);
        }

        @Override
        public void onAdLoaded(final MaxAd ad) {
            maxLogDebug("Rewarded Video Loaded.");
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final int errorCode) {
            maxLogDebug("Rewarded Video Load Failed. Error Code - " + errorCode + ", Msg - " + adUnitId);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rewardedVideo.loadAd();
                }
            }, 5 * 1000);
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
            maxLogDebug("Rewarded Video Displayed");
            call_cpp_back(0, "", 54);
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            maxLogDebug("Rewarded Video Hidden");
            // As with the interstitial, the next video is requested as soon as this one closes.
            call_cpp_back(0, "", 55);
            rewardedVideo.loadAd();
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
            maxLogDebug("Rewarded Video Clicked.");
            call_cpp_back(0, "3", 122);
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final int errorCode) {
            maxLogDebug("Rewarded Video Display Failed. Error Code - " + errorCode);
            rewardedVideo.loadAd();
        }
    };

    /**
     * Expects a comma-separated param whose third field parses as an integer; it places the banner
     * container at the top or bottom, attaching it to the layout if needed, and shows it only when
     * an ad is already loaded.
     */
    protected void showBanner(final String param) {
        if ( bannerView == null ) return;

        maxLogDebug("Show Banner.");
        final String[] fields = param.split(",");
        int yPos = Integer.parseInt(fields[2]);
        // The height is 90 dp on tablets and 50 dp otherwise; at a density of 2.0, 50 dp gives 100
        // px.
        int bannerHeight = AppLovinSdkUtils.dpToPx(getActivity(), AppLovinSdkUtils.isTablet(getActivity()) ? 90 : 50);

        if ( yPos == AD_POS_Y_TOP ) {
            yPos = RelativeLayout.ALIGN_PARENT_TOP;
        } else if ( yPos == AD_POS_Y_BOTTOM) {
            yPos = RelativeLayout.ALIGN_PARENT_BOTTOM;
        }

        // Set before the load check so a banner that loads later is revealed by onAdLoaded.
        bannerVisible = true;
        // The container is built once and reused until removeBanner clears it; bannerView is added
        // to it only at this point.
        if (bannerViewContainer == null) {
            maxLogDebug("Create Banner View Container");
            bannerViewContainer = new RelativeLayout(getActivity());
            bannerViewContainer.setBackgroundColor(bannerBgColor);

            RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            bannerViewContainer.addView(bannerView, adViewParams);
        }

        // Reattaches the container to the layout on the first call, or when it has no parent.
        if (bannerViewContainer.getParent() == null) {
            RelativeLayout parent = getAbsLayout();
            parent.addView(bannerViewContainer);
        }

        // Full width and a fixed height, with the vertical alignment rule chosen above.
        RelativeLayout.LayoutParams rlParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bannerHeight);
        rlParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        rlParam.addRule(yPos);

        bannerViewContainer.setLayoutParams(rlParam);
        if ( bannerLoaded ) {
            bannerViewContainer.setVisibility(View.VISIBLE);
        } else {
            bannerViewContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Splitting ",-2,-1,0,0,0,0,0" gives fields[2] = "-1", which equals AD_POS_Y_TOP, so the
     * default banner sits at the top.
     */
    protected void showBanner() {showBanner(",-2,-1,0,0,0,0,0");}

    /**
     * Clearing bannerVisible also stops a later onAdLoaded from showing the container again.
     */
    protected void hideBanner() {
        if ( bannerViewContainer == null) return;

        maxLogDebug("Hide Banner");
        bannerVisible = false;
        bannerViewContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Destroys the ad view and clears both references, so showBanner returns early until a new
     * banner view is created, for example by message 132.
     */
    protected void removeBanner() {
        maxLogDebug("Remove Banner");
        if (bannerViewContainer != null) {
            hideBanner();
            RelativeLayout parent = getAbsLayout();
            parent.removeView(bannerViewContainer);
            if (bannerView != null) {
                bannerView.destroy();
            }
            bannerView = null;
            bannerViewContainer = null;
        }
    }

    protected boolean isInterstitialReady(String param) {
        if (interstitial != null && interstitial.isReady()) {
            maxLogDebug(" ++++ Interstitial Ready. ++++");
            return true;
        } else {
            maxLogDebug(" ++++ Interstitial Not Ready. ++++");
        }
        return false;
    }

    protected void showInterstitial() {
        // Ads are not created until the user has answered the consent request.
        if (interstitial == null) return;

        // When no ad is ready this request is dropped, not queued; after 2500 ms a load starts
        // only if the ad is still not ready, and the caller has to ask to show again.
        if (interstitial.isReady()) {
            maxLogDebug("Show Interstitial.");
            interstitial.showAd();
        } else {
            maxLogDebug("Interstitial Not Ready.");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!interstitial.isReady()) {
                        interstitial.loadAd();
                    }
                }
            }, 2500);
        }
    }

    protected boolean isRewardVideoReady() {
        return rewardedVideo != null && rewardedVideo.isReady();
    }

    protected void playRewardedVideo(String param) {
        if (rewardedVideo != null && rewardedVideo.isReady()) {
            maxLogDebug("Show Rewarded Video.");
            rewardedVideo.showAd();
        } else {
            maxLogDebug("Rewarded Video Not Ready.");
        }
    }

    /**
     * Compares the screen-size bits of the configuration against LARGE; only message 102 uses this
     * check, while showBanner asks AppLovinSdkUtils.isTablet.
     */
    private boolean isTabletDevice() {
        return (getActivity().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected String getGAID(final Context context) {
        // Empty until fetchAdvertisingId has finished on its background thread.
        return advertisingId == null ? "" : advertisingId;
    }

    /**
     * These setters forward to static LBGoogleIabUtils methods and change no state in this class.
     */
    public void setIabInfo(final LBGoogleIabUtils.LBIabType iabType, String value) {LBGoogleIabUtils.setIabInfo(iabType, value);}

    public void setIabValidationType(final LBGoogleIabUtils.ValidationType validationType) {
        LBGoogleIabUtils.setValidationType(validationType);
    }

    public void enableIabLog () {
        LBGoogleIabUtils.enableIabLog();
    }

    public void enableConsumeEntitlementInTesting() {
        LBGoogleIabUtils.enableConsumeEntitlementInTesting(true);
    }

    @Override
    public void registerIap() {
        // iabUtils is static, so it is registered once, until unRegisterIap, and shared by every instance of this class.
        if (iabUtils == null) {
            iabUtils = new LBGoogleIabUtils();
            iabUtils.registerIab(activityObj, this);
        }
    }

    protected void requestServerValidation(final String param) {

    }

    @Override
    protected void requestIap(final String transId) {
        // Purchase calls made before registerIap, or after unRegisterIap, are ignored silently.
        if (iabUtils == null) return;
        iabUtils.purchaseItem(transId);
    }

    protected void finishIapTransaction(final String param) {
        if (iabUtils == null) return;
        iabUtils.finishTransaction(param);
    }

    protected void retryIapPurchase() {
        if (iabUtils == null) return;
        iabUtils.retryPurchase();
    }

    @Override
    public void unRegisterIap() {
        // Clearing the static helper lets a later registerIap build and register a fresh one.
        if (iabUtils != null) {
            iabUtils.unRegisterIab();
            iabUtils = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        WJLog.LOGD("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // When the purchase helper returns true it has consumed the result; otherwise the
        // superclass gets it.
        if (iabUtils != null && iabUtils.onActivityResult(requestCode, resultCode, data)) {

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The id is read on a separate thread because getAdvertisingIdInfo blocks and cannot run on
     * the main thread.
     */
    public void fetchAdvertisingId() {
        new Thread() {
            @Override
            public void run() {
                AdvertisingIdClient.Info ainfo = null;
                try {
                    ainfo = AdvertisingIdClient.getAdvertisingIdInfo(activityObj);
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {

                }
                // If any of the three caught exceptions is thrown, ainfo stays null and
                // advertisingId keeps its previous value.
                if (ainfo != null) {
                    advertisingId = ainfo.getId();
                }
            }
        }.start();
    }

    @Override
    protected boolean onHandleMessage(final Message msg) {
        int msgFunc = msg.what;
        String param = msg.getData().getString("param");
        switch (msgFunc) {
            // Messages this platform accepts without doing anything.
            case 19:
            case 20:
            case 21:
            case 25:
            case 41:
            case 42:
                break;

            case 31:
                showInterstitial();
                break;

            case 12:
                showBanner(param);
                break;

            case 35:
                removeBanner();
                break;

            case 13:
                hideBanner();
                break;

            case 51:
                playRewardedVideo(param);
                break;

            case 128: {
                // Only runs when a purchase helper is registered.
                if (iabUtils != null) {
                    iabUtils.checkSubscriptionExpiryTime();
                }
                break;
            }

            case 132: {
                // Only "1" grants consent; every other value, "0" included, is stored as refusal.
                if (param.equals("1")) {
                    WJLog.LOGD("GDPR - User Grant Ads Consent : YES.");
                    AppLovinPrivacySettings.setHasUserConsent(true, getActivity());
                } else {
                    WJLog.LOGD("GDPR - User Grant Ads Consent : NO.");
                    AppLovinPrivacySettings.setHasUserConsent(false, getActivity());
                }

                // Caching restarts only when the banner or interstitial object is missing, as on
                // the consent-pending path; startCachingAds then rebuilds all three ad objects.
                if (bannerView == null || interstitial == null) {
                    WJLog.LOGD("GDPR - Start Caching Ads After User Consent Setting.");
                    startCachingAds();
                }
                break;
            }

            default:
                return super.onHandleMessage(msg);
        }
        return true;
    }

    @Override
    protected String onHandleRetStringMessage(int msgFunc, String msgParam) {
        switch (msgFunc) {
            case 79:
                return "0";

            case 52: {
                return isRewardVideoReady() ? "1" : "0";
            }
            case 118: {
                return isInterstitialReady(msgParam) ? "1" : "0";
            }
            case 36: {
                // Reports whether the banner was requested, even if no ad has loaded yet.
                return (bannerViewContainer == null || !bannerVisible) ? "N" : "Y";
            }
            case 57: {
                // Unlike code 36, reports "Y" only when an ad has loaded and the container is
                // actually visible.
                return bannerDisplayed && bannerViewContainer != null && bannerViewContainer.getVisibility() == View.VISIBLE ? "Y" : "N";
            }

            case 78:
            // Codes 78 and 126 return the same channel string.
            case 126:
                return getAppFenvabexChannel();

            case 112: {
                String value = OpenUDID_manager.getOpenUDID();
                return value == null ? "" : value;
            }

            case 105: {
                return advertisingId == null ? "" : advertisingId;
            }

            case 102: {
                // Screen width and a 50 or 90 banner height are each passed through dip2px and
                // returned as "{width,height}".
                int w = getScreenSize().x;
                int h = isTabletDevice() ? 90 : 50;
                return "{" + dip2px(activityInterface.getActivity(), w) + "," + dip2px(activityInterface.getActivity(), h) + "}";
            }
            case 138: {
                return GDPRConsentStatus;
            }
            default:
                return super.onHandleRetStringMessage(msgFunc, msgParam);
        }
    }

    @Override
    protected void onActivityCreate() {
        // The advertising id fills in some time after creation, so codes 105 and getGAID can
        // return "" until then.
        fetchAdvertisingId();
    }

    @Override
    public void registerNotification() {

    }

    @Override
    public void extractObbFile() {

    }

    @Override
    protected boolean canExitGame() {
        // Always reports that the game may exit.
        return true;
    }

    @Override
    protected String getPlatformMoreGameUrl() {
        return "http://www.moregames.example/MoreGame/get.jsp?devicetype=GooglePlay";
    }

    /**
     * Declared native, so its body comes through JNI from the game's native library.
     */
    private static native void iapCppCallback(final int functionParam, final String retParam, final int msgFunc);

    @Override
    public String getPlatformName() {
        return "googleplay";
    }

    @Override
    public String getStoreName() {
        return "google";
    }

    @Override
    protected void onActivityStart() {

    }

    @Override
    protected void onActivityStop() {

    }

    @Override
    protected void onActivityResume() {

    }

    @Override
    protected void onActivityPause() {

    }
}
