/*
 * Stand-in for the box's WifiManager, which still has the hidden hotspot switch
 * setWifiApEnabled(WifiConfiguration, boolean) that APManager reaches by reflection. The hotspot
 * state and configuration are kept in memory; everything else is the host's WifiManager.
 */
package box;

import android.content.Context;
import android.net.wifi.IWifiManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ServiceManager;

public class BoxWifiManager extends WifiManager {
    private boolean mApEnabled = false;
    private WifiConfiguration mApConfig;

    public BoxWifiManager(Context context, WifiConfiguration apConfig) {
        super(context, IWifiManager.Stub.asInterface(ServiceManager.getService(Context.WIFI_SERVICE)),
                Looper.getMainLooper());
        mApConfig = apConfig;
    }

    public synchronized boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        if (config != null)
            mApConfig = config;
        mApEnabled = enabled;
        return true;
    }

    @Override
    public synchronized boolean isWifiApEnabled() {
        return mApEnabled;
    }

    @Override
    public synchronized WifiConfiguration getWifiApConfiguration() {
        return mApConfig;
    }
}
