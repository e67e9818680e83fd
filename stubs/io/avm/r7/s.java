/*
 * Stand-in for the update-check library that can't be had here. The real g(Activity) asks an
 * update service about this app; this one reaches no service, only logs the check, and never
 * throws on a good activity.
 */
package io.avm.r7;

import android.app.Activity;
import android.util.Log;

public final class s {

    private s() {}

    public static void g(Activity activity) {
        Log.i("UpdateCheck", "No update service here for " + activity.getPackageName());
    }
}
