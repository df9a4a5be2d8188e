/*
 * Checks display commands: the HDMI mode read, listed and set through sysfs files, video source
 * switching through the card bridge, screen sleep and wake through a wake lock, and reboot through
 * the power manager. @After restores both sysfs files so that later tests start from 1920x1080p60
 * and connect set to 1.
 */
package com.ad.linsn.linsnandroidserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
    private static final Path MODE = Paths.get("/sys/class/display/HDMI/mode");
    private static final Path CONNECT = Paths.get("/sys/class/display/HDMI/connect");
    private final BoxHost box = new BoxHost();

    @After
    public void stop() throws IOException {
        box.stop();
        Files.write(MODE, "1920x1080p60\n".getBytes());
        Files.write(CONNECT, "1\n".getBytes());
    }

    @Test
    public void hdmiModeIsReadAndSet() throws Exception {
        box.start();
        assertEquals("1920x1080p60\n", box.ask("GET+[4]"));
        // GET+[7] lists the supported modes, one per line.
        assertEquals("1920x1080p60\n1280x720p60\n", box.ask("GET+[7]"));
        assertEquals("ok", box.ask("SET+[4]{1280x720p60}"));
        assertEquals("1280x720p60\n", new String(Files.readAllBytes(MODE)));
        // An unlisted name gets "error unSupport mode", while 1x720p60 and 1280x720 get plain
        // "error" and empty braces get "error command".
        assertEquals("error unSupport mode", box.ask("SET+[4]{auto}"));
        assertEquals("error", box.ask("SET+[4]{1x720p60}"));
        assertEquals("error", box.ask("SET+[4]{1280x720}"));
        assertEquals("error command", box.ask("SET+[4]{}"));
    }

    @Test
    public void videoSourceIsSwitchedAndSavedOnTheCard() throws Exception {
        box.start();
        assertEquals("0", box.ask("GET+[6]"));
        assertEquals("ok", box.ask("SET+[6]{1}"));
        assertEquals("1", box.ask("GET+[6]"));
        // Switching sets bit 0x80 of byte 3 in flash block 1, and each of the six working blocks
        // then matches its flash copy.
        assertEquals(0x80, box.bridge.flash[1][3] & 0x80);
        for (int i = 0; i < 6; i++) {
            assertArrayEquals(box.bridge.blocks[i], box.bridge.flash[i]);
        }
        box.bridge.close();
        // With the bridge closed, the source is reported as "-1".
        assertEquals("-1", box.ask("GET+[6]"));
    }

    @Test
    public void videoSourceCannotSwitchWithOneSource() throws Exception {
        // connect is set to 0 before boot, which leaves a single video source.
        Files.write(CONNECT, "0\n".getBytes());
        box.start();
        assertEquals("error failed", box.ask("SET+[6]{1}"));
        assertEquals("0", box.ask("GET+[6]"));
    }

    @Test
    public void screenSleepsHoldingAWakeLockAndWakesReleasingIt() throws Exception {
        box.start();
        assertEquals("ok", box.ask("OTH+[5]+s"));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // Sleeping acquires a wake lock, and waking releases that same lock.
        assertTrue(lock.isHeld());
        assertEquals("ok", box.ask("OTH+[5]+r"));
        assertEquals(false, lock.isHeld());
        // Without +s or +r, the command is refused.
        assertEquals("error command", box.ask("OTH+[5]"));
    }

    @Test
    public void rebootIsAskedOfThePowerManager() throws Exception {
        box.start();
        assertEquals("ok", box.ask("OTH+[6]"));
        PowerManager power = box.app.getSystemService(PowerManager.class);
        // Exactly one reboot, with the reason "reboot", is recorded.
        assertEquals(Collections.singletonList("reboot"), shadowOf(power).getRebootReasons());
    }
}
