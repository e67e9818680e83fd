/*
 * Stand-in for SDL's Java layer. The real SDLActivity loads the native engine named by
 * getLibraries() and runs its main; neither SDL nor the engine can run on this host, so this is a
 * plain Activity with the members that GT3Activity uses, and it loads no native library.
 */
package org.libsdl.app;

import android.app.Activity;

/**
 * Unlike SDL's class, no lifecycle method is overridden here, so no engine thread starts or stops.
 */
public class SDLActivity extends Activity {

    /** Set by the engine's end, once its main has returned. */
    public static boolean mSDLMainFinished;

    /** The native libraries the real SDL layer would load, in order. */
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }
}
