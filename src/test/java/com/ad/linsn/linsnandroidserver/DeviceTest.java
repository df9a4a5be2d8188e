/*
 * Drives device commands over the PC session: name and device info (GET+[0], SET+[9]), the player
 * version (GET+[11]), the music volume (SET+[5], GET+[5]), and the time, uptime and automatic time
 * (GET+[9], GET+[10], SET+[7]).
 */
package com.ad.linsn.linsnandroidserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final BoxHost box = new BoxHost();

    @After
    public void stop() throws IOException {
        box.stop();
    }

    @Test
    public void deviceInfoHoldsTheGb2312NameSet() throws Exception {
        box.start();
        String release = "+" + Build.MODEL + "+" + Build.VERSION.RELEASE;
        // Before SET+[9] is sent, the first field equals Build.MODEL.
        assertEquals(Build.MODEL + release, box.ask("GET+[0]"));
        assertEquals("ok", box.ask("SET+[9]{大厅屏}"));
        assertEquals("大厅屏" + release, box.ask("GET+[0]"));
        // a message that fills the service's 200-byte read
        String name = new String(new char[191]).replace('\0', 'a');
        // The command is 8 + 191 + 1 = 200 bytes.
        assertEquals("ok", box.ask("SET+[9]{" + name + "}"));
        assertEquals(name + release, box.ask("GET+[0]"));
    }

    @Test
    public void playerVersionNameOnlyWhenInstalled() throws Exception {
        box.start();
        // Without the player package, the answer is "error command".
        assertEquals("error command", box.ask("GET+[11]"));
        box.installPlayer("3.2.1");
        assertEquals("3.2.1", box.ask("GET+[11]"));
    }

    @Test
    public void volumeIsSetAndReadAndOutOfRangeIsRefused() throws Exception {
        box.start();
        assertEquals("ok", box.ask("SET+[5]{9}"));
        assertEquals("9", box.ask("GET+[5]"));
        // 99 is past the stream's range, so the volume read back differs and the answer is
        // "error".
        assertEquals("error", box.ask("SET+[5]{99}"));
    }

    // {hours+minutes+seconds} since boot, in seconds
    private static long seconds(String uptime) {
        // For "{1+2+3}" the braces are dropped and the result is 3600 + 120 + 3 = 3723.
        String[] parts = uptime.replaceAll("[{}]", "").split("\\+");
        return Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Long.parseLong(parts[2]);
    }

    @Test
    public void timeIsReadAndSetManuallyOrAutomatically() throws Exception {
        box.start();
        assertEquals(true, box.ask("GET+[9]").matches("\\d{4}\\.\\d{1,2}\\.\\d{1,2}\\+\\d{1,2}:\\d{1,2}:\\d{1,2}"));
        long before = seconds(box.ask("GET+[10]"));
        // serve advances the main looper with real time, so the uptime grows by at least the 2 s
        // waited.
        box.serve(2000);
        assertTrue(seconds(box.ask("GET+[10]")) >= before + 2);
        assertEquals("error command", box.ask("SET+[7]+a{}"));
        // Any non-empty text in the braces switches automatic time on; the manual set below turns
        // it off again.
        assertEquals("ok", box.ask("SET+[7]+a{x}"));
        assertEquals(1, android.provider.Settings.Global.getInt(box.app.getContentResolver(), "auto_time"));
        assertEquals("ok", box.ask("SET+[7]+s{2025.1.2+3:4:5}"));
        assertEquals(0, android.provider.Settings.Global.getInt(box.app.getContentResolver(), "auto_time"));
    }
}
