/* Stand-in for OpenUDID, which no registry serves: not its code. */
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/** One id per device, made at the first sync and kept in the app's SharedPreferences. */
public class OpenUDID_manager {
    private static String openUDID;

    public static void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
        if (!prefs.contains("openudid")) prefs.edit().putString("openudid", String.format("%016x", new SecureRandom().nextLong())).commit();
        openUDID = prefs.getString("openudid", null);
    }

    /** null until sync has made the id ready. */
    public static String getOpenUDID() {
        return openUDID;
    }
}
