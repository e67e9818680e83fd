/*
 * Runs the app as a launcher start does and prints the application class, the latest toast and
 * each root the documents provider offers, for a person to read. launch() is shared with
 * StartTest, which checks the same start with assertions.
 */
package org.evnolix.gt3r;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Root;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on the Android host as a phone does, and prints what a person sees:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Launches the app's launcher activity, gives it focus and waits past the toast's delay. */
    static ActivityController<? extends GT3Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, so the activity started is whichever one
        // the manifest names.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if that activity is not a GT3Activity.
        Class<? extends GT3Activity> activity = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(GT3Activity.class);
        ActivityController<? extends GT3Activity> controller =
                Robolectric.buildActivity(activity, launcher).setup();
        controller.windowFocusChanged(true);
        // Runs main-looper work that falls due within six seconds of virtual time.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        return controller;
    }

    @Test
    public void start() throws Exception {
        launch();
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        try (Cursor roots = app.getContentResolver().query(
                DocumentsContract.buildRootsUri(GT3DocumentsProvider.authority(app)),
                null, null, null)) {
            // Prints every root, in the order the provider gives them.
            while (roots.moveToNext()) {
                System.out.println("Files app shows: "
                        + roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_TITLE)) + " - "
                        + roots.getString(roots.getColumnIndexOrThrow(Root.COLUMN_SUMMARY)));
            }
        }
    }
}
