/*
 * Stand-in for the box's vendor router service ("router"), which runs the hotspot on the second
 * Wi-Fi interface wap0. Here the hotspot state and its configuration are kept in memory.
 */
package android.net.router;

import android.net.wifi.WifiConfiguration;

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

    // 13 enabled, 11 disabled, as WifiManager's hotspot states
    public int getWifiApEnabledState() {
        return mEnabled ? 13 : 11;
    }

    public WifiConfiguration getWifiApConfiguration() {
        return mConfig;
    }

    public void setWifiApConfiguration(WifiConfiguration config) {
        mConfig = config;
    }
}
