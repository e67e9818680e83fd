/*
 * Passes the given Activity to s.g and turns any runtime exception from it into a logged warning.
 */
package org.lorvolin.port135264;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {

    public static void show(final Activity activity) {
        // Only RuntimeException is caught, so an Error thrown by s.g still reaches the caller.
        try {
            s.g(activity);
        } catch (final RuntimeException ex) {
            Log.w("AV-PORT-135264", "Update check unavailable", ex);
        }
    }
}
