/*
 * Watches the eth0 link and, while the "auto" preference is on, asks a local service on port 12596
 * for a peer's IPv4 address, then gives this device a static address in that peer's /24 subnet.
 * startMonitor opens the operstate file, starts the DHCPSocket thread and registers a receiver for
 * ethernet state broadcasts; DestroyRec undoes all three. The thread sends a random challenge
 * byte, and a reply reaches handleRecvIp only if it echoes that byte, is not type 2, ipSetted is
 * false and the stored static gateway does not answer a ping. The receiver sends a new challenge
 * on states 1 and 2 and voids the current one on state 0.
 */
package com.ad.linsn.linsnandroidserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.StaticIpConfiguration;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Random;

public class EthernetConnectDirectly {

    private final String TAG = "EthernetConnectDirectly";

    private EthernetManager mEm;
    private EthernetMa ethernetMa;
    private Context mcontext;

    private RecvNetStateChange recvNetStateChange;
    private DHCPSocket dhcpSocket;

    private RandomAccessFile raf;

    /**
     * Checked by the reply loop before any address change; while true, peer replies are ignored.
     */
    public boolean ipSetted = false;


    public EthernetConnectDirectly(Context context, EthernetManager em) {
        mEm = em;
        mcontext = context;
    }

    /**
     * Returns without starting anything when "auto" is false; it defaults to true when unset, and
     * EthernetMa.setOrder clears it on an "s" command and sets it on a "d" command.
     */
    public void startMonitor() {

        boolean value = mcontext.getSharedPreferences("EthernetDirect", Context.MODE_PRIVATE).getBoolean("auto", true);

        if (!value) {
            Log.e(TAG, "EthernetDirect function close");
            return;
        }

        // init runs before the receiver is registered, so the thread and the operstate file exist
        // before the first state broadcast.
        init();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");

        recvNetStateChange = new RecvNetStateChange();
        mcontext.registerReceiver(recvNetStateChange, filter);

        Log.e(TAG, "Ethernet Direct Monitor start");
    }

    private void init() {
        ethernetMa = new EthernetMa(mcontext, mEm);

        try {
            // The operstate file stays open and is re-read from offset 0 on each check. If opening
            // fails here, isEthernetDisconnected tries again.
            raf = new RandomAccessFile("/sys/class/net/eth0/operstate", "r");
        } catch (FileNotFoundException e1) {
            raf = null;
            Log.e(TAG, "open file error");
        }

        dhcpSocket = new DHCPSocket();
        dhcpSocket.start();
    }

    /**
     * Each resource is null-checked, so this also works after startMonitor returned early without
     * calling init.
     */
    public void DestroyRec() {

        if (raf != null) {
            try {
                raf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        if (recvNetStateChange != null) {
            mcontext.unregisterReceiver(recvNetStateChange);
            recvNetStateChange = null;
        }

        if (dhcpSocket != null) {
            if (dhcpSocket.isAlive()) {
                dhcpSocket.StopThread();
            }
        }

    }

    private void handleRecvIp(byte[] msg) {

        Log.e(TAG, "handleRecvIp");

        if (ethernetMa.getIPMode() != IpConfiguration.IpAssignment.STATIC) {
            Log.e(TAG, "set 192.168.0.8");
            ethernetMa.analysisStrAndSetIP("192.168.0.8+255.255.255.0+192.168.0.1");
            return;
        }

        String lastIp = ethernetMa.get_IP();
        if (lastIp == null)
            return;

        if (msg[2] == 0 && msg[3] == 0 && msg[4] == 0 && msg[5] == 0) {
            Log.e(TAG, "is zero");
            return;
        }

        // Masking with 0xFF turns signed bytes into 0..255, so byte -64 becomes 192.
        String ip = (msg[2] & 0xFF) + "." + (msg[3] & 0xFF) + "." + (msg[4] & 0xFF) + "." + (msg[5] & 0xFF);

        if (ip.equals(lastIp))
            return;

        String ip_net = ip.substring(0, ip.lastIndexOf("."));
        String last_ip_net = lastIp.substring(0, lastIp.lastIndexOf("."));


        // Move into the peer's /24 subnet, next to the peer's address and below the broadcast .255
        if (!ip_net.equals(last_ip_net)) {
            String gateway_ip = ip_net + ".1";

            int ip_last = msg[5] & 0xFF;
            if (ip_last >= 254) {
                ip_last -= 1;
            } else {
                ip_last += 1;
            }

            ip = ip_net + "." + ip_last;

            Log.e(TAG, "set ip is " + ip);

            ethernetMa.analysisStrAndSetIP(ip + "+" + "255.255.255.0" + "+" + gateway_ip);
        }
    }

    /**
     * Connects, sends a challenge if the link is up, reads 6-byte replies until the stream fails,
     * then closes and reconnects after 2 s, repeating until StopThread.
     */
    private class DHCPSocket extends Thread {

        private boolean threadOver = false;
        private Socket socket;

        private InputStream is;
        private OutputStream os;

        /**
         * Stays 0 until the first challenge is sent, and replies must echo it; 200 marks it void.
         */
        private int randomNum = 0;

        byte[] bytes = new byte[6];

        @Override
        public void run() {

            while (!threadOver) {

                try {
                    Log.e(TAG, "DHCPSocket start");

                    socket = new Socket("127.0.0.1", 12596);

                    is = socket.getInputStream();
                    os = socket.getOutputStream();

                    if (!isEthernetDisconnected()) {
                        Log.e(TAG, "connected");
                        noticeNetStart();
                    }


                    // Reply: [0] echoed random number, [1] type, [2..5] peer IPv4 address
                    while (!threadOver && is.read(bytes, 0, 6) == 6) {

                        // A read of fewer than 6 bytes or end of stream ends this loop, and the
                        // finally block closes the socket before the reconnect.
                        int num = bytes[0] & 0xFF;

                        Log.e(TAG, "recv radom num is " + (bytes[0] & 0xFF));

                        // Short-circuit order means the ping, up to 1 s long, runs only for
                        // replies that already passed the cheaper checks; a reachable gateway
                        // means the current configuration already works.
                        if (num == randomNum &&
                                bytes[1] != 2 &&
                                !ipSetted && !pingGateWaySuccess()) {

                            Log.e(TAG, "is directed");

                            handleRecvIp(bytes);
                        }

                    }

                } catch (IOException e) {
                    Log.e(TAG, "connect restart");
                } finally {

                    Log.e(TAG, "Ethernet direct connect over");
                    closeSocket();

                }

                // The pause also runs after StopThread, so the thread exits up to 2 s after being
                // stopped.
                Utils.msDelay(2000);
            }

        }

        /**
         * nextInt(189) + 10 gives 10..198, so the 200 set by EthernetDisconnected never matches.
         * Called from the receiver as well as from this thread; a new value makes replies to an
         * older challenge stop matching.
         */
        public synchronized void noticeNetStart() {
            Random rand = new Random();

            randomNum = rand.nextInt(189) + 10;

            byte[] msg = new byte[4];
            msg[0] = (byte) randomNum;
            msg[1] = 0x00;
            msg[2] = 0x00;
            msg[3] = 0x00;

            Log.e(TAG, "send random num is " + randomNum);


            try {
                if (os != null)
                    os.write(msg, 0, msg.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Closing the socket makes a blocked read throw, which ends the inner loop without waiting
         * for data.
         */
        public void StopThread() {
            threadOver = true;
            closeSocket();
        }

        private synchronized void closeSocket() {
            try {
                if (is != null)
                    is.close();
                if (os != null)
                    os.close();
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    private class RecvNetStateChange extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra reads as -1 and falls to default.
            switch (intent.getIntExtra("ethernet_state", -1)) {

                case 0:
                    // The broadcast alone does not count; the operstate file must also read
                    // "down".
                    if (isEthernetDisconnected())
                        EthernetDisconnected();

                    break;

                case 1:
                case 2:

                    if (dhcpSocket != null) {
                        if (dhcpSocket.isAlive()) {
                            dhcpSocket.noticeNetStart();
                        }
                    }

                    break;

                default:
                    break;

            }
        }
    }

    /**
     * Shares the outer object's lock with isEthernetDisconnected and pingGateWaySuccess, so it
     * waits while a ping runs.
     */
    private synchronized void EthernetDisconnected() {
        Log.e(TAG, "disconnetced sure");

        // 200 lies outside the range sent by noticeNetStart, so late replies are ignored
        if (dhcpSocket != null) {
            if (dhcpSocket.isAlive())
                dhcpSocket.randomNum = 200;
        }
    }

    /**
     * Reads the first 4 bytes of operstate from offset 0; only "down" returns true, while other
     * states, short reads and read errors count as connected.
     */
    private synchronized boolean isEthernetDisconnected() {
        int len = 0;
        byte[] buffer = new byte[5];

        try {
            if (raf == null)
                raf = new RandomAccessFile("/sys/class/net/eth0/operstate", "r");

            raf.seek(0);
            len = raf.read(buffer, 0, 4);
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "read file error");
        }

        if (len > 0 && new String(buffer, 0, 4).equals("down")) {
            return true;
        }


        return false;
    }

    /**
     * Reads the gateway from the stored static configuration, not the live link; null when there
     * is no static configuration or no gateway.
     */
    private String getGateWay() {
        IpConfiguration config = mEm.getConfiguration();
        StaticIpConfiguration ipConfig = config.getStaticIpConfiguration();
        if (ipConfig == null) {
            Log.e(TAG, "ipconfig is null");
            return null;
        }

        InetAddress addr = ipConfig.gateway;

        if (addr == null) {
            Log.e(TAG, "is empty");
            return null;
        }

        String gateway = addr.toString();

        if (gateway == null)
            return null;

        // InetAddress.toString() yields "hostname/address"; drop the leading '/'
        gateway = gateway.substring(1);

        return gateway;
    }

    /**
     * Probes the gateway through eth0 with TTL 3 and a 1000 ms timeout; returns false when no
     * gateway is stored, eth0 is not found, or the probe throws.
     */
    public synchronized boolean pingGateWaySuccess() {

        boolean ping_succeeded = false;

        Log.e(TAG, "ping start -------->>>>> ");
        String gateway = getGateWay();

        if (gateway == null || gateway.length() <= 0)
            return ping_succeeded;

        try {
            NetworkInterface netInt = NetworkInterface.getByName("eth0");

            if (netInt == null) {
                Log.e(TAG, "get network interface error");
                return false;
            }

            InetAddress address = InetAddress.getByName(gateway);
            ping_succeeded = address.isReachable(netInt, 3, 1000);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return ping_succeeded;
    }
}
