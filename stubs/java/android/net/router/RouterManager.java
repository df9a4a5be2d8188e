/*
 * Stand-in for the box's vendor router service ("router"), which runs the hotspot on the second
 * Wi-Fi interface wap0. Here the hotspot state and its configuration are kept in memory.
 */
package android.net.router;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

public class RouterManager {
    private boolean mEnabled = false;
    private WifiConfiguration mConfig;

    public RouterManager(WifiConfiguration config) {
        mConfig = config;
    }

    public void setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        if (config != null)
            mConfig = config;
        mEnabled = enabled;
    }

    public int getWifiApEnabledState() {
        return mEnabled ? WifiManager.WIFI_AP_STATE_ENABLED : WifiManager.WIFI_AP_STATE_DISABLED;
    }

    public WifiConfiguration getWifiApConfiguration() {
        return mConfig;
    }

    public void setWifiApConfiguration(WifiConfiguration config) {
        mConfig = config;
    }
}
