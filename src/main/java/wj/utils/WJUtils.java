/*
 * start must run first: it makes this object the one the static entry points use, builds a
 * main-thread Handler, lays a full-screen RelativeLayout over the Activity's content, syncs
 * OpenUDID and then calls the subclass's onActivityCreate. Purchase, exit and more-games messages
 * are routed to abstract hooks that a subclass implements, along with the platform's names, its
 * URL and the lifecycle hooks.
 */
package wj.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.OpenUDID.OpenUDID_manager;

/**
 * The platform layer's base between the game's native code and Android. The game sends numbered
 * messages through {@link #sendMessage}, handled on the main thread by onHandleMessage, and asks
 * through {@link #sendRetStringMessage}, answered by onHandleRetStringMessage; Java answers it
 * through {@link #call_cpp_back}.
 */
public abstract class WJUtils {
    public static final int MSG_REQUEST_IAP = 140;
    public static final int MSG_FINISH_IAP = 141;
    public static final int MSG_RETRY_IAP = 142;
    public static final int MSG_MORE_GAMES = 145;
    public static final int MSG_EXIT_GAME = 146;

    /**
     * Each start sets this, so the most recently started object answers; a static call made before
     * any start throws NullPointerException.
     */
    private static WJUtils instance;
    protected WJUtilsInterface activityInterface;
    protected Activity activityObj;
    protected Handler handler;
    private RelativeLayout absLayout;

    public void start(WJUtilsInterface activityInterface) {
        instance = this;
        this.activityInterface = activityInterface;
        activityObj = activityInterface.getActivity();
        // A Handler on the main looper runs each message on the UI thread, whichever thread sent
        // it; the result of onHandleMessage is dropped.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onHandleMessage(msg);
            }
        };
        absLayout = new RelativeLayout(activityObj);
        // Added on top of the existing content and matching its parent, so views placed in
        // getAbsLayout can sit anywhere on the screen.
        activityObj.addContentView(absLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        OpenUDID_manager.sync(activityObj);
        onActivityCreate();
    }

    /** Called by the game: message msgFunc with its param, run on the main thread. */
    public static void sendMessage(int msgFunc, String param) {
        // obtainMessage sets what to msgFunc; the param travels in the message's Bundle under
        // "param".
        Message msg = instance.handler.obtainMessage(msgFunc);
        msg.getData().putString("param", param);
        instance.handler.sendMessage(msg);
    }

    /** Called by the game: the answer to message msgFunc. */
    public static String sendRetStringMessage(int msgFunc, String param) {
        // Unlike sendMessage, this runs at once on the caller's thread and returns the subclass's
        // answer.
        return instance.onHandleRetStringMessage(msgFunc, param);
    }

    /** Goes to the game's native code. */
    public static native void call_cpp_back(int functionParam, String retParam, int msgFunc);

    public Activity getActivity() {
        return activityInterface.getActivity();
    }

    public RelativeLayout getAbsLayout() {
        return absLayout;
    }

    public String getMetaData(String key) {
        try {
            return activityObj.getPackageManager().getApplicationInfo(activityObj.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            // A package name that is not found gives null, and so does an absent key.
            return null;
        }
    }

    public String getAppFenvabexChannel() {
        return getMetaData("FENVABEX_CHANNEL");
    }

    /** The screen's size in dp. */
    public Point getScreenSize() {
        DisplayMetrics dm = activityObj.getResources().getDisplayMetrics();
        // Pixels are divided by density and cut to int: 1080 × 1920 px at density 3 gives 360 ×
        // 640 dp.
        return new Point((int) (dm.widthPixels / dm.density), (int) (dm.heightPixels / dm.density));
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds the result: 33 dp at density 1.5 is 49.5, which gives
        // 50 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Messages the base knows; false for any other. */
    protected boolean onHandleMessage(Message msg) {
        String param = msg.getData().getString("param");
        switch (msg.what) {
            case MSG_REQUEST_IAP:
                // The param of message 140 reaches requestIap as its transId.
                requestIap(param);
                break;
            case MSG_FINISH_IAP:
                finishIapTransaction(param);
                break;
            case MSG_RETRY_IAP:
                // Message 142 ignores its param.
                retryIapPurchase();
                break;
            case MSG_MORE_GAMES:
                activityObj.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getPlatformMoreGameUrl())));
                break;
            case MSG_EXIT_GAME:
                // The Activity finishes only when canExitGame agrees; otherwise the message does
                // nothing.
                if (canExitGame()) activityObj.finish();
                break;
            default:
                // Unknown numbers do nothing here and return false.
                return false;
        }
        return true;
    }

    protected String onHandleRetStringMessage(int msgFunc, String msgParam) {
        // The base answers "" to every number.
        return "";
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract void registerIap();

    public abstract void unRegisterIap();

    protected abstract void requestIap(String transId);

    protected abstract void finishIapTransaction(String param);

    protected abstract void retryIapPurchase();

    protected abstract String getGAID(Context context);

    protected abstract void onActivityCreate();

    public abstract void registerNotification();

    public abstract void extractObbFile();

    protected abstract boolean canExitGame();

    protected abstract String getPlatformMoreGameUrl();

    public abstract String getPlatformName();

    public abstract String getStoreName();

    protected abstract void onActivityStart();

    protected abstract void onActivityStop();

    protected abstract void onActivityResume();

    protected abstract void onActivityPause();
}
