/*
 * Re-enables the fixed player package through installExistingPackage after checking that the given
 * path names an existing .apk file. The file is only validated and stored as mPackageURI; the call
 * acts on the package name. The outcome goes to a PackageInstallObserver invoked directly on the
 * same thread, which sets dealOver and dealResult. InstallStart then polls dealOver up to ten
 * times at 500 ms intervals.
 */
package com.ad.linsn.linsnandroidserver;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;

public class InstallAPP {
    private final String TAG = "InstallApp";
    private Context mContext = null;
    private Uri mPackageURI;
    private PackageInfo mPkgInfo;
    private ApplicationInfo mAppInfo;
    private final String packName = "com.lxy.lxyplayer";
    /**
     * dealOver and dealResult are written by the observer and reset at the start of every
     * InstallStart call.
     */
    private boolean dealOver = false;
    private boolean dealResult = false;

    public InstallAPP(Context context) {
        mContext = context;
    }

    /**
     * Returns false only for a null path, a missing file, a directory, a name without ".apk" or a
     * player that is not installed; otherwise it returns true whatever the outcome.
     */
    public boolean InstallStart(String mApkFile) {
        int i;
        File file;

        if (mApkFile == null) {
            return false;
        }
        // Reset so that a result from an earlier call is not read by this one.
        dealOver = false;
        dealResult = false;
        file = new File(mApkFile);
        if (!file.exists() || file.isDirectory() || !file.getName().endsWith(".apk"))
            return false;
        PackageManager pm = mContext.getPackageManager();

        mPackageURI = Uri.fromFile(file);

        try {
            // A failed lookup is ignored, leaving mPkgInfo at its previous value or null.
            mPkgInfo = pm.getPackageInfo(packName,
                    PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
        }
        try {
            // This lookup decides whether the call goes on; if the package is not present,
            // InstallStart returns false.
            mAppInfo = pm.getApplicationInfo(packName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        try {
            pm.getPackageInfo(mAppInfo.packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
        }

        PackageInstallObserver observer = new PackageInstallObserver();
        try {
            // The observer is called synchronously, so on success dealOver is already true and the
            // wait loop exits after its first 500 ms delay.
            pm.installExistingPackage(mAppInfo.packageName);
            observer.packageInstalled(mAppInfo.packageName, PackageManager.INSTALL_SUCCEEDED);
        } catch (PackageManager.NameNotFoundException e) {
            // INSTALL_FAILED_INVALID_APK falls to the default branch, which leaves dealOver false,
            // so the loop waits the full 10 × 500 ms = 5 s.
            observer.packageInstalled(mAppInfo.packageName, PackageManager.INSTALL_FAILED_INVALID_APK);
        }
        for (i = 0; i < 10; i++) {
            Utils.msDelay(500);
            if (dealOver) {
                break;
            }
        }
        return true;
    }

    /**
     * An inner class, so its writes go to the flags of the enclosing InstallAPP instance.
     */
    class PackageInstallObserver extends IPackageInstallObserver.Stub {
        public void packageInstalled(String packageName, int returnCode) {
            switch (returnCode) {
                case PackageManager.INSTALL_SUCCEEDED:
                    Log.e(TAG, "success");
                    dealResult = true;
                    dealOver = true;
                    break;
                case PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE:
                    Log.e(TAG, "failed");
                    dealResult = false;
                    dealOver = true;
                    break;
                // Any other code leaves both flags unchanged, so the caller waits out the whole
                // polling loop.
                default:
                    Log.d(TAG, "install failed for ");
                    break;
            }
        }
    }
}
