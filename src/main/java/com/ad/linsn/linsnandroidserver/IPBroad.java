package com.ad.linsn.linsnandroidserver;

import android.content.Context;
import android.net.EthernetManager;
import android.net.wifi.WifiManager;
import android.security.KeyStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;

public class IPBroad extends Thread {
    private final String TAG = "IPBroadSer";
    private EthernetManager ethernetManager = null;
    private final String host_ip = "192.168.43.1";
    /**
     * Volatile so that a write made by IPBstop on another thread is seen by the loop in run.
     */
    private volatile boolean stopState = false;
    private Context mcontext;
    private WifiManager wifiManager = null;
    private WifiManage wifiM = null;
    private APManager apManager = null;

    public IPBroad(EthernetManager ethernetManager) {
        this.ethernetManager = ethernetManager;
    }

    /**
     * Must run before the loop in run, because the managers it creates are null until then.
     */
    private void init() {
        mcontext = KeyStore.getApplicationContext();
        wifiManager = (WifiManager) KeyStore.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiM = new WifiManage(mcontext);
        apManager = new APManager(mcontext);
    }

    /**
     * 线程控制方法
     * 此处为状态停止，结束线程
     */
    public void IPBstop() {
        this.stopState = true;
    }

    /**
     * 循环检测状态机
     * 线程启动
     */
    public void run() {
        init();
        ArrayList<String> addList = new ArrayList<String>();
        EthernetMa ethernetMa = new EthernetMa(mcontext, ethernetManager);
        // The flag is checked only here, so a stop can take effect up to ten seconds plus the send
        // delays later.
        while (!this.stopState) {//当stopState=false时，继续执行线程
            Utils.msDelay(10000);
            addList.clear();
            getAllIP(addList, ethernetMa);
            // The socket is opened and closed on every pass, and an IOException silently ends only
            // this pass's multicast.
            try (MulticastSocket udpMultiSocket = new MulticastSocket(11500)) {
                InetAddress mGroup = InetAddress.getByName("234.2.2.2");
                udpMultiSocket.joinGroup(mGroup);
                for (String addr : addList) {
                    if (addr != null) {
                        DatagramPacket p = new DatagramPacket(addr.getBytes(),
                                addr.length(), mGroup, 11500);
                        udpMultiSocket.send(p);
                        Utils.msDelay(1000);
                        udpMultiSocket.send(p);
                    }
                }
            } catch (IOException e) {

            }
            // Cleared again so the device's own address is not treated as an access point client
            // below.
            addList.clear();
            if (apManager.isApEnabled()) {
                getAPaddress(addList);
                if (addList.size() > 0) {
                    // Bound to local port 11501, which is also the destination port used for each
                    // client.
                    try (DatagramSocket udpSocket = new DatagramSocket(11501)) {
                        for (String apaddr : addList) {
                            InetAddress s = InetAddress
                                    .getByName(apaddr);
                            DatagramPacket p = new DatagramPacket(
                                    host_ip.getBytes(), host_ip.length(),
                                    s, 11501);
                            udpSocket.send(p);
                            Utils.msDelay(1000);
                            udpSocket.send(p);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Adds at most one address: the Ethernet address when the connect state is 2, otherwise the
     * Wi-Fi address if Wi-Fi is enabled; null addresses are dropped.
     */
    private void getAllIP(ArrayList<String> addList, EthernetMa ethernetMa) {
        // 2: ethernet connected
        if (ethernetManager.getEthernetConnectState() == 2) {
            String ethernetAdd = ethernetMa.get_IP();
            if (ethernetAdd != null) {
                addList.add(ethernetAdd);
            }
        } else {
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {//强制轮询检测
                String wifiaddr = wifiM.getWifiIp();
                if (wifiaddr != null) {
                    addList.add(wifiaddr);
                }
            }
        }
    }

    private void getAPaddress(ArrayList<String> addList) {
        try {
            File f = new File("/proc/net/arp");
            BufferedReader bufR = new BufferedReader(new FileReader(f));
            // The first line is the table header, so it is read and discarded.
            String line = bufR.readLine();// 读取第一行
            while ((line = bufR.readLine()) != null) {
                String apip = line.substring(0, line.indexOf(" "));
                if (apip.startsWith("192.168.43")) {
                    addList.add(apip);
                }
            }
            bufR.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
