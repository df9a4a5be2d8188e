/*
 * Tests the Wi-Fi commands with index [1] and [8]: the scan list, the state read back as off or as
 * on with the address and how it was obtained, switching Wi-Fi, and joining a WPA2 network. Scans,
 * connection info and the DHCP lease are set through Robolectric's shadow of box.wifi, and each
 * test's box is shut by stop() afterwards.
 */
package com.ad.linsn.linsnandroidserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private final BoxHost box = new BoxHost();

    @After
    public void stop() throws IOException {
        box.stop();
    }

    @Test
    public void scanListNamesTheNetworksAndFailsWithoutAny() throws Exception {
        box.start();
        // No scan results give error failed. Otherwise the SSIDs come back in scan order inside
        // brackets, separated by a comma and a space.
        assertEquals("error failed", box.ask("GET+[1]"));
        shadowOf(box.wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("lab", "00:11:22:33:44:55", "[WPA2-PSK]", -40, 2412),
                ShadowScanResult.newInstance("hall", "00:11:22:33:44:66", "[WPA2-PSK]", -60, 2437)));
        assertEquals("[lab, hall]", box.ask("GET+[1]"));
    }

    @Test
    public void stateShowsOffOrTheAddressAndHowItCame() throws Exception {
        box.start();
        box.wifi.setWifiEnabled(false);
        assertEquals("c", box.ask("GET+[8]"));
        box.wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.5"));
        shadowOf(box.wifi).setConnectionInfo(info);
        DhcpInfo lease = new DhcpInfo();
        // A non-zero DHCP server address makes the state read dhcp. With a fresh DhcpInfo, the
        // same address reads static.
        lease.serverAddress = 0x0101a8c0;
        shadowOf(box.wifi).setDhcpInfo(lease);
        assertEquals("o+dhcp+192.168.1.5", box.ask("GET+[8]"));
        shadowOf(box.wifi).setDhcpInfo(new DhcpInfo());
        assertEquals("o+static+192.168.1.5", box.ask("GET+[8]"));
    }

    @Test
    public void wifiIsSwitchedAndJoinsAWpa2Network() throws Exception {
        box.start();
        assertEquals("ok", box.ask("SET+[1]+o"));
        assertTrue(box.wifi.isWifiEnabled());
        assertEquals("ok", box.ask("SET+[1]+c"));
        assertFalse(box.wifi.isWifiEnabled());
        // s{name+key} switches Wi-Fi on and adds a network whose SSID and key are wrapped in
        // double quotes, as WifiConfiguration wants them, then enables that network.
        assertEquals("ok", box.ask("SET+[1]+s{lab+abc12345}"));
        assertTrue(box.wifi.isWifiEnabled());
        WifiConfiguration joined = box.wifi.getConfiguredNetworks().get(0);
        assertEquals("\"lab\"", joined.SSID);
        assertEquals("\"abc12345\"", joined.preSharedKey);
        assertEquals(joined.networkId, (int) shadowOf(box.wifi).getLastEnabledNetwork().first);
        // Missing braces, an empty key, an unknown letter or no argument all give error command.
        assertEquals("error command", box.ask("SET+[1]+slab+abc12345"));
        assertEquals("error command", box.ask("SET+[1]+s{lab+}"));
        assertEquals("error command", box.ask("SET+[1]+x"));
        assertEquals("error command", box.ask("SET+[1]+"));
    }
}
