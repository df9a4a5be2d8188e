/*
 * Stand-in for the box's vendor android.net.EthernetManager: the port's enabled flag and its
 * IpConfiguration (DHCP at first) are kept in memory, and each change of the connect state is
 * broadcast as the box's framework does. No DHCP server answers here.
 */
package android.net;

import android.content.Context;
import android.content.Intent;

public class EthernetManager {
    private final Context mContext;
    private boolean mEnabled = true;
    private IpConfiguration mConfig = new IpConfiguration(IpConfiguration.IpAssignment.DHCP,
            IpConfiguration.ProxySettings.NONE, null, null);
    private int mConnectState = getEthernetConnectState();

    public EthernetManager(Context context, IEthernetManager service) {
        mContext = context;
    }

    // 0 disabled, 1 enabled
    public synchronized int getEthernetIfaceState() {
        return mEnabled ? 1 : 0;
    }

    // 0 disabled, 1 enabled and waiting for DHCP, 2 connected with a static address
    public synchronized int getEthernetConnectState() {
        if (!mEnabled)
            return 0;
        return mConfig.getIpAssignment() == IpConfiguration.IpAssignment.STATIC ? 2 : 1;
    }

    public synchronized boolean setEthernetEnabled(boolean enabled) {
        mEnabled = enabled;
        stateChanged();
        return true;
    }

    public synchronized IpConfiguration getConfiguration() {
        return new IpConfiguration(mConfig);
    }

    public synchronized void setConfiguration(IpConfiguration config) {
        mConfig = new IpConfiguration(config);
        stateChanged();
    }

    private void stateChanged() {
        int state = getEthernetConnectState();
        if (state == mConnectState)
            return;
        mConnectState = state;
        Intent intent = new Intent("android.net.ethernet.ETHERNET_STATE_CHANGED");
        intent.putExtra("ethernet_state", state);
        mContext.sendBroadcast(intent);
    }
}
