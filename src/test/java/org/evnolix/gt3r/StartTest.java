/*
 * Checks the first launch: the application class, one toast with the expected text, and one
 * update-check log line per check, counted from the stub s.g, which logs under the UpdateCheck
 * tag.
 */
package org.evnolix.gt3r;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.evnolix.Entry;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 1, in a process of its own: the start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheToastOncePerProcess() throws Exception {
        ActivityController<? extends GT3Activity> controller = Start.launch();
        assertEquals(Entry.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals("LORVOLIN.ORG", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // The update check ran on create and on resume.
        assertEquals(2, ShadowLog.getLogsForTag("UpdateCheck").size());

        // A pause and resume runs the check again but shows no new toast, so the toast belongs to
        // the process rather than to each resume.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(3, ShadowLog.getLogsForTag("UpdateCheck").size());
    }
}
