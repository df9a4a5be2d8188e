package com.ad.linsn.linsnandroidserver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * The device name kept in the "User_map" preferences, the device's model and release, and the
 * version of the installed player.
 */
public class DeviceInfo {
    private final String TAG = "DeviceInfo";
    private Context mContext;

    public DeviceInfo(Context context) {
        mContext = context;
    }

    public void setName(String name) {
        mContext.getSharedPreferences("User_map", Context.MODE_PRIVATE).edit()
                .putString("name", name).apply();
    }

    // name+model+release; the model stands for the name until one is set
    public String getDevInfo() {
        String name = mContext.getSharedPreferences("User_map", Context.MODE_PRIVATE)
                .getString("name", Build.MODEL);
        return name + "+" + Build.MODEL + "+" + Build.VERSION.RELEASE;
    }

    // versionName of the player, or null when it is not installed
    public String getPVName() {
        try {
            return mContext.getPackageManager().getPackageInfo("com.lxy.lxyplayer", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "player is not installed");
            return null;
        }
    }
}
