/*
 * Tests, on a booted box, that the player is launched and that the modem reset is logged, each
 * within a little over a minute.
 */
package com.ad.linsn.linsnandroidserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.Set;

/** The jobs that run by themselves once a minute. */
@RunWith(RobolectricTestRunner.class)
public class RunningTest {
    private final BoxHost box = new BoxHost();

    @After
    public void stop() throws IOException {
        box.stop();
    }

    @Test
    public void playerThatIsNotRunningIsLaunchedWithinAMinute() throws Exception {
        box.installPlayer("1.0");
        box.boot();
        // Waits up to 65 s, just over one job period, for any activity to start, then requires it
        // to be the player's.
        assertTrue(box.await(65000, () -> shadowOf(box.app).peekNextStartedActivity() != null));
        assertEquals("com.lxy.lxyplayer", shadowOf(box.app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void modemWithoutItsPortIsResetAfterAMinute() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        box.boot();
        // Finds the checkModeReset thread that boot started by leaving out every thread that was
        // alive before it; get() fails the test if there is none.
        Thread check = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getClass().getSimpleName().equals("checkModeReset"))
                .findFirst().get();
        box.serve(61000);
        assertTrue(ShadowLog.getLogsForTag("Celluar4g").stream().anyMatch(l -> l.msg.equals("start reset mode")));
        // the native reset returned: the check goes on to its next wait
        assertTrue(check.isAlive());
    }
}
