/*
 * Wraps WifiManager for the station side: SSIDs from the last scan, the enabled state, DHCP use,
 * and the IPv4 address as dotted text. setOrder parses a one-letter command and answers "ok" or an
 * error string.
 */
package com.ad.linsn.linsnandroidserver;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Station Wi-Fi: scan list, state, address, and the o/c/s commands of SET+[1].
 */
public class WifiManage {
    private final String TAG = "WifiManage";
    private WifiManager wifiManager;

    public WifiManage(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Adds one entry per scan result, so an SSID seen on several access points appears more than
     * once; with no results the list is empty.
     */
    public List<String> getScanList() {
        List<String> names = new ArrayList<String>();
        List<ScanResult> results = wifiManager.getScanResults();
        if (results == null)
            return names;
        for (ScanResult result : results) {
            names.add(result.SSID);
        }
        return names;
    }

    public boolean isWifiEnable() {
        return wifiManager.isWifiEnabled();
    }

    // The address came from DHCP when the lease names a server
    public boolean isWifiDHCP() {
        DhcpInfo info = wifiManager.getDhcpInfo();
        return info != null && info.serverAddress != 0;
    }

    public String getWifiIp() {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getIpAddress() == 0)
            return null;
        int ip = info.getIpAddress();
        // The int holds the address low byte first, so 0x0800A8C0 gives 192.168.0.8.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /**
     * "o" switches Wi-Fi on, "c" off, "s{ssid+key}" joins a WPA2 network, split at the first '+'
     * as APManager does.
     */
    public String setOrder(String order) {
        switch (order.substring(0, 1)) {
            case "o":
                return wifiManager.setWifiEnabled(true) ? "ok" : "error";
            case "c":
                return wifiManager.setWifiEnabled(false) ? "ok" : "error";
            case "s":
                int start = order.indexOf("{");
                int end = order.indexOf("+");
                int endS = order.indexOf("}");
                // Both parts must be non-empty. For "s{net+key}", start is 1, end is 5 and endS is
                // 9, giving SSID "net" and key "key"; "s{+key}" fails because start + 1 >= end.
                if (start < 0 || end <= 0 || endS <= 0 || start + 1 >= end || end + 1 >= endS)
                    return "error command";
                String ssid = order.substring(start + 1, end);
                String pass = order.substring(end + 1, endS);

                // Wi-Fi is switched on before the network is added, and the outcome of that switch
                // is not checked.
                wifiManager.setWifiEnabled(true);
                WifiConfiguration config = new WifiConfiguration();
                // The quotes mark the SSID and the key as plain text rather than hex.
                config.SSID = "\"" + ssid + "\"";
                config.preSharedKey = "\"" + pass + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                int netId = wifiManager.addNetwork(config);
                // addNetwork answers a negative id on failure; enableNetwork with true also
                // disables the other saved networks, so this one is tried.
                if (netId < 0 || !wifiManager.enableNetwork(netId, true)) {
                    Log.e(TAG, "join " + ssid + " failed");
                    return "error failed";
                }
                return "ok";
            default:
                return "error command";
        }
    }
}
