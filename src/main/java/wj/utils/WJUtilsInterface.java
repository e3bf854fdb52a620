package wj.utils;

import android.app.Activity;

/** Implemented by the game's Activity, which hands itself to {@link WJUtils#start}. */
public interface WJUtilsInterface {
    Activity getActivity();
}
