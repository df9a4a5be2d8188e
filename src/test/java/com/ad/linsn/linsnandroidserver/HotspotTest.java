/*
 * Tests how the service treats the Wi-Fi hotspot at start-up and through GET and SET with index
 * [3]. The hotspot state is read back from box.wifi or, on a box that has the wap0 interface, from
 * box.router. Each test uses a fresh box, and stop() runs after every test, even a failing one.
 */
package com.ad.linsn.linsnandroidserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class HotspotTest {
    private final BoxHost box = new BoxHost();

    @After
    public void stop() throws IOException {
        box.stop();
    }

    @Test
    public void defaultHotspotIsRenamedAndSwitchedOnAtStart() throws Exception {
        box.boot();
        assertTrue(box.wifi.isWifiApEnabled());
        assertTrue(box.wifi.getWifiApConfiguration().SSID.matches("AndroidAP_\\d{2,3}"));
        assertEquals("12345678", box.wifi.getWifiApConfiguration().preSharedKey);
    }

    @Test
    public void ownHotspotIsOnlySwitchedOnAtStart() throws Exception {
        WifiConfiguration hall = new WifiConfiguration();
        hall.SSID = "hall";
        hall.preSharedKey = "k1234567";
        // Stores a configuration of its own while the hotspot stays off, so boot must switch it on
        // yet keep the name hall rather than rename it.
        box.wifi.setWifiApEnabled(hall, false);
        box.boot();
        assertTrue(box.wifi.isWifiApEnabled());
        assertEquals("hall", box.wifi.getWifiApConfiguration().SSID);
    }

    @Test
    public void hotspotIsReadSwitchedOnAndRenamedButNotOff() throws Exception {
        box.start();
        // The answer is the state, the name and the key joined by +, with o for on.
        assertTrue(box.ask("GET+[3]").matches("o\\+AndroidAP_\\d{2,3}\\+12345678"));
        assertEquals("ok", box.ask("SET+[3]+o"));
        // Switching off is refused with a bare error and the hotspot stays on. A refused key gives
        // error failed, while a missing key or argument gives error command.
        assertEquals("error", box.ask("SET+[3]+c"));
        assertTrue(box.wifi.isWifiApEnabled());
        assertEquals("ok", box.ask("SET+[3]+s{lab+abc12345}"));
        assertEquals("o+lab+abc12345", box.ask("GET+[3]"));
        assertEquals("error failed", box.ask("SET+[3]+s{lab+a-key-of-twenty-chars}"));
        assertEquals("error command", box.ask("SET+[3]+s{lab}"));
        assertEquals("error command", box.ask("SET+[3]+"));
    }

    @Test
    public void withoutTheHiddenHotspotSwitchTheServiceStartsAndAnswersError() throws Exception {
        // Puts a plain WifiManager, without the hotspot switch, in place of the box's. Starting
        // must still work, and switching on answers error.
        shadowOf(box.app).setSystemService(Context.WIFI_SERVICE, new WifiManager(box.app,
                IWifiManager.Stub.asInterface(ServiceManager.getService(Context.WIFI_SERVICE)), Looper.getMainLooper()));
        box.start();
        assertEquals("error", box.ask("SET+[3]+o"));
    }

    @Test
    public void dualInterfaceBoxRunsTheHotspotOnTheRouter() throws Exception {
        // A wap0 folder under /sys/class/net marks the two-interface box, whose hotspot runs on
        // box.router while box.wifi stays off. The finally block removes the folder so later tests
        // see a one-interface box.
        File wap0 = new File("/sys/class/net/wap0");
        assertTrue(wap0.mkdir());
        try {
            box.start();
            // 13 is WifiManager.WIFI_AP_STATE_ENABLED.
            assertEquals(13, box.router.getWifiApEnabledState());
            assertTrue(box.router.getWifiApConfiguration().SSID.matches("AndroidAP_\\d{2,3}"));
            assertEquals("ok", box.ask("SET+[3]+s{lab+abc12345}"));
            assertEquals("o+lab+abc12345", box.ask("GET+[3]"));
            assertEquals("lab", box.router.getWifiApConfiguration().SSID);
            assertFalse(box.wifi.isWifiApEnabled());
        } finally {
            wap0.delete();
        }
    }
}
