/*
 * Deletes the player package through the package manager and blocks the caller, polling flags that
 * the delete observer sets, until an answer arrives or the wait runs out.
 */
package com.ad.linsn.linsnandroidserver;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Removes the player package and waits for the package manager's answer.
 */
public class UninstallApp {
    private final String TAG = "UninstallApp";
    private Context mContext = null;
    private final String packName = "com.lxy.lxyplayer";
    private boolean dealOver = false;
    private boolean dealResult = false;

    public UninstallApp(Context context) {
        mContext = context;
    }

    /**
     * Both flags are cleared first so that a previous call's answer cannot end this wait; with no
     * answer in time, the result stays false.
     */
    public boolean startUninstall() {
        dealOver = false;
        dealResult = false;
        mContext.getPackageManager().deletePackage(packName, new PackageDeleteObserver(), 0);
        // Waits at most 10 × 500 ms = 5 s, as InstallAPP does.
        for (int i = 0; i < 10; i++) {
            Utils.msDelay(500);
            if (dealOver) {
                break;
            }
        }
        return dealResult;
    }

    class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        public void packageDeleted(String packageName, int returnCode) {
            Log.e(TAG, "delete " + packageName + " returns " + returnCode);
            // The result is stored before dealOver, so the polling loop that stops on dealOver
            // finds it already set.
            dealResult = returnCode == PackageManager.DELETE_SUCCEEDED;
            dealOver = true;
        }
    }
}
