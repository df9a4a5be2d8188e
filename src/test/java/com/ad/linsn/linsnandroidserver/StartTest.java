/*
 * Tests that boot starts MainActivity and how the service's parser answers bad or unsupported
 * commands.
 */
package com.ad.linsn.linsnandroidserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final BoxHost box = new BoxHost();

    @After
    public void stop() throws IOException {
        box.stop();
    }

    @Test
    public void bootStartsTheServiceWhichAnswersOkUntilClose() throws Exception {
        box.start();
        assertEquals(new ComponentName(box.app, MainActivity.class), box.started.getComponent());
        // close is answered with nothing, so ask gives null.
        assertNull(box.ask("close"));
    }

    @Test
    public void unknownAndUnsupportedCommandsAnswerErrors() throws Exception {
        box.start();
        // Malformed or unknown commands, and indexes past the known ones, give error command. A
        // non-numeric index under SET gives a bare error, and OTH 2 and 9 are known but answer
        // error unSupport.
        assertEquals("error command", box.ask("FOO+[1]"));
        assertEquals("error command", box.ask("GE"));
        assertEquals("error command", box.ask("GET+[]"));
        assertEquals("error", box.ask("SET+[x]+o"));
        assertEquals("error command", box.ask("GET+[12]"));
        assertEquals("error command", box.ask("GET+[21]"));
        assertEquals("error command", box.ask("SET+[10]{1}"));
        assertEquals("error command", box.ask("OTH+[10]"));
        assertEquals("error unSupport", box.ask("OTH+[2]"));
        assertEquals("error unSupport", box.ask("OTH+[9]"));
    }
}
