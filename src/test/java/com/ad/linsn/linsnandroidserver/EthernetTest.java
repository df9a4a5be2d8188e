package com.ad.linsn.linsnandroidserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.IpConfiguration;
import android.net.StaticIpConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class EthernetTest {
    /**
     * One test writes "down" here and puts "up" back in a finally block.
     */
    private static final Path OPERSTATE = Paths.get("/sys/class/net/eth0/operstate");
    private final BoxHost box = new BoxHost();

    @After
    public void stop() throws IOException {
        // isOLD is static, so it is reset before the next test's service starts.
        MainActivity.isOLD = false;
        box.stop();
    }

    private String staticAddress() {
        StaticIpConfiguration config = box.ethernet.getConfiguration().getStaticIpConfiguration();
        return config == null ? null : config.ipAddress + " " + config.gateway.getHostAddress();
    }

    @Test
    public void wiredPortIsSwitchedAndAddressed() throws Exception {
        box.start();
        // The answer is the state, the assignment, a hex id and the address, joined by '+'.
        assertEquals("o+DHCP+2a8f0c41d7e93b65+192.168.0.8", box.ask("GET+[2]"));
        assertEquals("ok", box.ask("SET+[2]+c"));
        assertEquals(0, box.ethernet.getEthernetIfaceState());
        assertTrue(box.ask("GET+[2]").startsWith("c+"));
        assertEquals("ok", box.ask("SET+[2]+o"));
        assertEquals(1, box.ethernet.getEthernetIfaceState());
        assertTrue(box.ask("GET+[2]").startsWith("o+"));
        assertEquals("ok", box.ask("SET+[2]+s{192.168.0.8+255.255.255.0+192.168.0.1}"));
        assertEquals("o+static+2a8f0c41d7e93b65+192.168.0.8", box.ask("GET+[2]"));
        assertEquals("192.168.0.8/24 192.168.0.1", staticAddress());
        // An octet over 255, or an empty octet, is refused.
        assertEquals("error", box.ask("SET+[2]+s{300.1.1.1+255.255.255.0+192.168.0.1}"));
        assertEquals("error", box.ask("SET+[2]+s{192.168.0.+255.255.255.0+192.168.0.1}"));
        // a netmask that is not four numbers counts as /24
        assertEquals("ok", box.ask("SET+[2]+s{192.168.0.8+255.255..0+192.168.0.1}"));
        assertEquals("192.168.0.8/24 192.168.0.1", staticAddress());
        assertEquals("ok", box.ask("SET+[2]+d"));
        assertTrue(box.ask("GET+[2]").startsWith("o+DHCP+"));
        // An s with no braces, and a command with no letter at all, are both refused.
        assertEquals("error command", box.ask("SET+[2]+s"));
        assertEquals("error command", box.ask("SET+[2]+"));
    }

    private void directPeer(String peer, String address) throws Exception {
        // Set before boot so that the DHCP helper built in boot reports this peer, and cleared
        // afterwards so that later tests get none.
        System.setProperty("box.peer", peer);
        try {
            box.boot();
        } finally {
            System.clearProperty("box.peer");
        }
        long end = System.currentTimeMillis() + 10000;
        // First the fixed address appears; this loop only sleeps, without serving the host's
        // looper.
        while (staticAddress() == null && System.currentTimeMillis() < end) {
            Utils.msDelay(20);
        }
        assertEquals("192.168.0.8/24 192.168.0.1", staticAddress());
        assertTrue(box.await(10000, () -> (address + "/24 192.168.1.1").equals(staticAddress())));
        // The session is opened only after the address has settled.
        box.connect();
        assertTrue(box.ask("GET+[2]").startsWith("o+static+"));
    }

    @Test
    public void directPeerMovesTheWiredAddressInto192_168_0_8AndThenItsSubnet() throws Exception {
        // Peer .20 yields .21, the address just above it.
        directPeer("192.168.1.20", "192.168.1.21");
    }

    // .255 is the subnet's broadcast address
    @Test
    public void directPeerAt254GetsTheAddressBelowIt() throws Exception {
        // Peer .254 yields .253 rather than the address above it.
        directPeer("192.168.1.254", "192.168.1.253");
    }

    @Test
    public void withoutADirectPeerTheWiredPortStaysOnDhcp() throws Exception {
        box.boot();
        // Three seconds of serving with no box.peer leave the assignment on DHCP.
        box.serve(3000);
        assertEquals(IpConfiguration.IpAssignment.DHCP, box.ethernet.getConfiguration().getIpAssignment());
    }

    @Test
    public void handlerMessageSetsTheWiredPortTo192_168_0_8() throws Exception {
        box.boot();
        // A message with what 1 and arg1 1, sent straight to the service's handler, sets the
        // static address without any command.
        MainActivity.getHandler().obtainMessage(1, 1, 0).sendToTarget();
        assertTrue(box.await(5000, () -> "192.168.0.8/24 192.168.0.1".equals(staticAddress())));
    }

    @Test
    public void oldBoxSetsTheStaticAddressWhenNoDhcpAnswersIn6sAgainAfterTheLinkWentDown() throws Exception {
        // Set before start so that the service boots in old-box mode.
        MainActivity.isOLD = true;
        box.start();
        box.ethernet.setEthernetEnabled(false);
        box.serve(100);
        long on = System.currentTimeMillis();
        box.ethernet.setEthernetEnabled(true);
        assertTrue(box.await(12000, () -> staticAddress() != null));
        // The static address must not appear sooner than 6 s after the port is switched back on.
        assertTrue(System.currentTimeMillis() - on >= 6000);
        assertEquals("192.168.0.8/24 192.168.0.1", staticAddress());
        // back on DHCP, the cable is pulled and put back, and again no DHCP server answers
        assertEquals("ok", box.ask("SET+[2]+d"));
        // operstate is written as down before disabling and restored to up in finally, even if
        // disabling throws.
        Files.write(OPERSTATE, "down\n".getBytes());
        try {
            box.ethernet.setEthernetEnabled(false);
            box.serve(100);
        } finally {
            Files.write(OPERSTATE, "up\n".getBytes());
        }
        box.ethernet.setEthernetEnabled(true);
        assertTrue(box.await(12000, () -> staticAddress() != null));
    }

    @Test
    public void staticAddressIsAnnouncedOn234_2_2_2() throws Exception {
        // an earlier test's announcer sends once more after its service stopped
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Waiting for leftover IPBroad threads keeps a stale announcement out of this
            // receiver.
            if (thread instanceof IPBroad)
                thread.join();
        }
        box.start();
        assertEquals("ok", box.ask("SET+[2]+s{192.168.0.8+255.255.255.0+192.168.0.1}"));
        try (MulticastSocket receiver = new MulticastSocket(11500)) {
            receiver.joinGroup(InetAddress.getByName("234.2.2.2"));
            // The short timeout lets the loop serve the host between reads, for up to 13 s.
            receiver.setSoTimeout(50);
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            String announced = null;
            long end = System.currentTimeMillis() + 13000;
            while (announced == null && System.currentTimeMillis() < end) {
                try {
                    receiver.receive(packet);
                    announced = new String(packet.getData(), 0, packet.getLength());
                } catch (SocketTimeoutException e) {
                    box.serve(0);
                }
            }
            assertEquals("192.168.0.8", announced);
        }
    }
}
