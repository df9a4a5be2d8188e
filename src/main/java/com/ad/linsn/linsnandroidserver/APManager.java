/*
 * Controls a device Wi-Fi hotspot from short text commands and reports its state as
 * "state+ssid+password" strings. The constructor checks once for a second wireless interface and
 * picks one of two paths: the "router" system service (RouterManager), or WifiManager reached
 * partly through reflection. The public enable, query and open methods branch on that choice.
 * setOrder turns a command into calls to enableAp or openWifiAp, then checks the result through
 * getApInfo. The enable paths record the hotspot state in the "User_map" preferences under "ap" (2
 * on, 1 off).
 */
package com.ad.linsn.linsnandroidserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.router.RouterManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class APManager {
    private Context mContext;
    /**
     * Set only in the constructor. It decides which path enableAp, isApEnabled, getApInfo and
     * openWifiAp take.
     */
    private boolean DualWifi = false;
    public APManager(Context context) {
        mContext = context;
        if (isDualWifi()) DualWifi = true;
    }

    public String setOrder(String order) {
        String status;
        // Dispatches on the first character only, so an empty order throws from substring.
        switch (order.substring(0, 1)) {
            case "o":
                if (enableAp(true))
                    status = "ok";
                else
                    status = "error";
                break;
            case "c":
                status = "error";
                break;
            case "s":
                // For "s{Home+secret1}", start=1, end=6 and endS=14, which gives name "Home" and
                // password "secret1". The check below rejects an empty name, an empty password, or
                // a missing or misplaced separator.
                int start = order.indexOf("{");
                int end = order.indexOf("+");
                int endS = order.indexOf("}");
                if (start < 0 || end <= 0 || endS <= 0 || start+1 >= end || end+1 >= endS  )
                    return "error command";

                String name = order.substring(start+1, end);
                String pass = order.substring(end+1, endS);
                // Matches the "o+ssid+password" form built by getSimpleApInfo and
                // getDualWifiAPInfo. Equality therefore means the hotspot reports itself on with
                // exactly the requested credentials.
                String objectInfo = "o+" + name + "+" + pass;

                openWifiAp(name, pass);
                Log.e("ap", "state is+ o+" + name + " || + ap ssid = " + getApSSID());
                if (objectInfo.equals(getApInfo()))
                    Log.e("ap", "config ok");
                else
                    Log.e("ap", "config error");
                // getApInfo is read again here. On the WifiManager path it can return null, and
                // equals(null) is false, so the command answers "error failed".
                if (objectInfo.equals(getApInfo()))
                    return "ok";
                else
                    return "error failed";
            default:
                return "error command";
        }
        return status;
    }

    /**
     * Synchronized on the instance, like openWifiAp, so switching the hotspot and applying a new
     * configuration cannot interleave.
     */
    public synchronized boolean enableAp(boolean on) {
        if (DualWifi) {
            if (enableDualWifiAp(on))
                return true;
        } else {
            if (enableSimpleAp(on))
                return true;

        }
        return false;
    }

    /**
     * Records the state reached, "ap"=2 on and "ap"=1 off, when it matches the request, and "ap"=1
     * otherwise.
     */
    private boolean enableDualWifiAp(boolean on) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("User_map", Context.MODE_PRIVATE);
        RouterManager routerManager = (RouterManager) mContext.getSystemService("router");
        routerManager.setWifiApEnabled(null, on);
        // isDualWifiAPenable counts a hotspot that is still ENABLING as on, so a start in progress
        // already counts as success.
        if (on == isDualWifiAPenable()) {
            sharedPreferences.edit().putInt("ap", on ? 2 : 1).apply();
            return true;
        }
        sharedPreferences.edit().putInt("ap", 1).apply();

        return false;
    }

    public boolean enableSimpleAp(boolean serverEnable) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("User_map", Context.MODE_PRIVATE);
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) { return false; }

        if (serverEnable) {
            // "ap"=2 is stored before the attempt and stays stored even if the hotspot fails to
            // start.
            sharedPreferences.edit().putInt("ap", 2).apply();

            if (isWifiApEnable(wifiManager)) {
                return true;
            }
            // Station Wi-Fi is switched off first, then the reflective call is made. Success is
            // judged by reading the hotspot state again, because setWifiApEnable returns nothing.
            if (wifiManager.isWifiEnabled()) wifiManager.setWifiEnabled(false);
            setWifiApEnable(null, true, wifiManager);

            return isWifiApEnable(wifiManager);
        } else {
            sharedPreferences.edit().putInt("ap", 1).apply();

            setWifiApEnable(null, false, wifiManager);
            return !isWifiApEnable(wifiManager);
        }
    }

    /**
     * Every call resets "wifiSet" and "wifiOrder". Reflection errors are only printed, and without
     * the hidden method nothing is switched, so callers learn the result by querying the hotspot
     * state again.
     */
    public void setWifiApEnable(WifiConfiguration wifiConfig, boolean enabled, WifiManager manager) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("User_map", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("wifiSet", false).apply();
        sharedPreferences.edit().putString("wifiOrder", " ").apply();

        Method method = null;
        try {
            // Looked up at runtime by name and exact parameter types, so a WifiManager without
            // this signature leaves method null.
            method = manager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        try {
            if (method == null) { Log.e("WifiManager", "get method is null"); return; }
            method.invoke(manager, wifiConfig, enabled);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public boolean isApEnabled() {
        if (DualWifi) {
            return isDualWifiAPenable();
        }

        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return false;

        return isWifiApEnable(wifiManager);
    }

    public boolean isWifiApEnable(WifiManager manager) {
        // Unlike the setter and getWifiApConfiguration, this query is called directly, not through
        // reflection.
        return manager.isWifiApEnabled();
    }

    public boolean isDualWifiAPenable() {
        RouterManager routerManager = (RouterManager) mContext.getSystemService("router");
        // Treats ENABLING and every state value above it, including ENABLED, as on.
        return routerManager.getWifiApEnabledState() >= WifiManager.WIFI_AP_STATE_ENABLING;
    }

    public String getApInfo() {
        if (DualWifi) {
            return getDualWifiAPInfo();
        }
        return getSimpleApInfo();
    }

    /**
     * Reads the stored hotspot configuration through reflection and returns null when it is
     * unavailable. With SSID "Home", key "secret1" and the hotspot on, the result is
     * "o+Home+secret1". A null key appears as the text "null" through string concatenation.
     */
    public String getSimpleApInfo() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration config = null;
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            config = (WifiConfiguration) method.invoke(wifiManager);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        if (config == null) { return null; }
        String ssid = config.SSID;
        String password = config.preSharedKey;
        String state;

        if (isWifiApEnable(wifiManager)) {
            state = "o";
            Log.e("ap", "ap is opened");
        } else {
            state = "c";
            Log.e("ap", "ap is close");
        }
        return state + "+" + ssid +
                "+" + password;
    }

    private String getDualWifiAPInfo() {
        RouterManager routerManager = (RouterManager) mContext.getSystemService("router");
        // Returns "failed" instead of null. getApSSID finds no '+' in it and answers "error".
        if (routerManager == null) return "failed";
        WifiConfiguration config = routerManager.getWifiApConfiguration();
        String name = config.SSID;
        String password = config.preSharedKey;
        String state;
        if (isDualWifiAPenable()) {
            state = "o";
        } else state = "c";
        return state + "+" + name +
                "+" + password;
    }

    /**
     * The RouterManager path edits the stored configuration and enables it. The WifiManager path
     * stops the current hotspot or station Wi-Fi, then starts the hotspot with a new
     * configuration.
     */
    public synchronized void openWifiAp(String name, String pass) {
        if (DualWifi)  {
            setDualWifiAPConfig(name, pass);
        }
        else  {
            openSimpleAp(name, pass);
        }
    }

    public synchronized void openSimpleAp(String name, String pass) {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return;

        // 若热点名字和密码为空或过长  则退出本函数

        if ((name.isEmpty() || pass.isEmpty()
                || name.length() >= 20 || pass.length() >= 20)) {
            return;
        }

        // A running hotspot is switched off before it is restarted with the new configuration.
        // Otherwise station Wi-Fi is switched off.
        if (isWifiApEnable(wifiManager)) setWifiApEnable(null, false, wifiManager);
        else if (wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }

        // Builds a WPA2-PSK (RSN, TKIP) configuration from scratch, so only the fields set below
        // are used.
        WifiConfiguration wificonfig = new WifiConfiguration();
        wificonfig.allowedAuthAlgorithms.clear();
        wificonfig.allowedGroupCiphers.clear();
        wificonfig.allowedKeyManagement.clear();
        wificonfig.allowedPairwiseCiphers.clear();
        wificonfig.allowedProtocols.clear();
        wificonfig.SSID = name;
        wificonfig.hiddenSSID = true;  // 隐藏SSID
        wificonfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        wificonfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wificonfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA2_PSK);
        wificonfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wificonfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        wificonfig.status = WifiConfiguration.Status.ENABLED;
        wificonfig.preSharedKey = pass;

        setWifiApEnable(wificonfig, true, wifiManager);
    }

    private void setDualWifiAPConfig(String name, String pass) {
        RouterManager routerManager = (RouterManager) mContext.getSystemService("router");
        // Starts from the current configuration, so only SSID and preSharedKey are replaced before
        // it is saved and enabled.
        WifiConfiguration config = routerManager.getWifiApConfiguration();
        config.SSID = name;
        config.preSharedKey = pass;
        routerManager.setWifiApConfiguration(config);

        // enable
        routerManager.setWifiApEnabled(config, true);
    }

    private boolean isDualWifi() {
        // The existence of a "wap0" network interface directory in sysfs selects the RouterManager
        // path.
        File file = new File("/sys/class/net/wap0");
        return file.exists() && file.isDirectory();
    }

    /**
     * Takes the text between the first and the last '+'. For "o+Home+secret1", first=1 and last=6,
     * which gives "Home".
     */
    public String getApSSID() {
        String str = getApInfo();
        if (str == null) return  "error";
        int first = str.indexOf("+");
        int last = str.lastIndexOf("+");
        if (first > 0 && last != str.length()) return str.substring(first+1, last);
        else return  "error";
    }
}
