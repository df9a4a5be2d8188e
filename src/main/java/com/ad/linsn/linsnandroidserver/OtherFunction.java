/*
 * Carries out the device's non-display commands. A command's first digit selects factory reset or
 * reboot, and other methods read and set the HDMI output mode through sysfs and
 * DisplayOutputManager, receive a length-prefixed file from a socket stream onto /sdcard, install
 * a received package, clear media folders and store a received font. recv_apk_file has to run
 * first, because updateOTA, install_apk, install_linsnAndroidServer and addTTFFile act only when
 * the file it wrote exists. The one piece of shared state is the Context from the constructor,
 * which is used for system services, the package manager and broadcasts.
 */
package com.ad.linsn.linsnandroidserver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.DisplayOutputManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class OtherFunction {
    private Context mContext = null;
    private String TAG = "Otherfuntion";
    private boolean unInstallResult;
    private boolean unInstallComplete;

//description:构造函数
//param: Context
//return: none
    public OtherFunction(Context c) {
        mContext = c;
    }

//description:解析除显示外其它指令
//param：参数，socket
//return:none
    public void resolveOrder(String order, Socket s) {

        // Only the first character picks the command, so "6abc" reboots. A non-digit first
        // character makes Integer.valueOf throw NumberFormatException, and an empty order makes
        // substring throw.
        int orderID = Integer.valueOf(order.substring(0, 1));
        switch (orderID) {
            case 0:
                break;
            case 1:
                //恢复出厂设置
                backToFactoryConfigure();
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                break;
            case 5:
                break;
            case 6:
                //reboot
                PowerManager pManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                if (pManager != null) {
                    pManager.reboot("reboot");
                }
                break;
            case 7:
                break;
            case 8:
                break;
            default:
                Log.e("LedServer", "Other order is error");
                break;
        }

    }

/**
 * 功能:读取 HDMI 分辨率
 * 输入参数：int 0: 当前模式 其它: 支持的模式列表
 * 输出参数：string: 格式：1920x1080p60
 */

    public String get_hdmi_mode(int hdmiinout) {
        // 0 reads the current mode and any other value reads the supported-mode list. Only one
        // read of at most 600 bytes is made, so a longer list is cut off.
        String dpmode = hdmiinout == 0 ? "/sys/class/display/HDMI/mode" : "/sys/class/display/HDMI/modes";
        int nRead = 0;
        byte[] buffer = new byte[600];
        File file = new File(dpmode);
        try {
            FileInputStream fis = new FileInputStream(file);
            nRead = fis.read(buffer, 0, 600);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Five bytes or fewer count as no mode. This includes a failed open (nRead stays 0) and an
        // empty file (read returns -1).
        if (nRead <= 5) return null;

        String modeText = new String(buffer, 0, nRead);
        // A value starting with "auto" loses "auto" plus one separator character, so "auto"
        // followed by one character and "1920x1080p60" gives "1920x1080p60". The check above
        // guarantees at least six characters here.
        if (modeText.substring(0, 4).equals("auto"))
            return modeText.substring(5, modeText.length());
        return modeText;
    }

/**
 * description: 修改分辨率的大小
 * param: string 输出分辨率大小
 * return： string error or ok
 */
    public String SetHdmiMode(String mode) {
        String hdmiMode = "";
        DisplayOutputManager mDom = null;
        String retString = "error";
        String currentMode = "";

        // "auto" carries no width and height, so it cannot be parsed below.
        if (mode.equals("auto")) {
            return "error unSupport mode";
        }
        currentMode = get_hdmi_mode(0);
        if (currentMode != null) {
            // trim removes any trailing whitespace from the sysfs text before the exact
            // comparison, so a request for the current mode changes nothing.
            if (currentMode.trim().equals(mode))
                return "ok";
        }


        int xIndex = mode.indexOf("x");
        int pIndex = mode.indexOf("p");

        // Expects WIDTHxHEIGHTp..., with at least two characters before x and at least one between
        // x and p. For "1920x1080p60", xIndex is 4, pIndex is 9, width is 1920 and height is 1080.
        // Non-digit text in either field makes parseInt throw.
        if ((xIndex < 2) || (pIndex <= (xIndex + 1)) || (pIndex == mode.length())) {
            return retString;
        }
        int width = Integer.parseInt(mode.substring(0, xIndex));
        int height = Integer.parseInt(mode.substring(xIndex + 1, pIndex));

        if ((width <= 0) || (width > 4096) || (height <= 0) || (height > 2160)) {
            return retString;
        }

        try {
            mDom = new DisplayOutputManager();
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        if ((mDom == null) || (mDom.getDisplayNumber() == 0)) {
            return retString;
        }


        int display = 0;
        // With one display output, index 0 is configured; with two or more, index 1 is configured.
        if (mDom.getDisplayNumber() == 1)
            display = 0;
        else
            display = 1;

        mDom.setMode(display, 4, mode);
        mDom.saveConfig();

        // The default display's logical size is forced to the same width and height, so the window
        // manager lays out at the new resolution.
        IWindowManager wm = WindowManagerGlobal.getWindowManagerService();
        try {
            wm.setForcedDisplaySize(Display.DEFAULT_DISPLAY, width, height);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Success is confirmed by reading the mode back. Here the last character is dropped before
        // the exact comparison, rather than trimmed as above. If nothing can be read back, the
        // result stays "error".
        hdmiMode = get_hdmi_mode(0);
        if (hdmiMode != null) {
            hdmiMode = hdmiMode.substring(0, hdmiMode.length() - 1);
            if (hdmiMode.equals(mode)){
                retString = "ok";
            }
        }
        return retString;
    }



    /**
     * Receives one file. fileType 0 to 3 picks a fixed /sdcard path and any other value picks the
     * Download default. The first read must hold only a header with the byte count in brackets,
     * such as "[20480]". That read is not written to the file, so the peer must wait for the "ok"
     * reply before sending the body. The method returns the path when exactly the announced count
     * arrives. It returns "" (and deletes the file) on a short transfer or an IOException, and
     * null if the file cannot be created or the header is absent or not positive.
     */
    String recv_apk_file(InputStream inputStream, OutputStream outputStream, int fileType) {
        Log.e(TAG, "recv apk file start");
        String file_name = "";

        int n_read = 0;
        long n_length_total = 0;
        int n_length = 0;
        byte buff[] = new byte[1024];
        String inform_string;
        File f = null;
        FileOutputStream wr = null;
        try {
            switch (fileType) {
                case 0:
                    file_name = "/sdcard/player.apk";
                    break;
                case 1:
                    file_name = "/sdcard/updateServer.apk";
                    break;
                case 2:
                    file_name = "/sdcard/update.zip";
                    break;
                case 3:
                    file_name = "/sdcard/temp.ttf";
                    break;
                default:
                    file_name = "/sdcard/Download/default.apk";
                    break;
            }
            f = new File(file_name);

            // An old file at the target is removed first, because createNewFile returns false when
            // the file already exists.
            if (f.exists() && (!f.isDirectory())) {
                f.delete();
            }

            if (!f.createNewFile()) {
                return null;
            }

            wr = new FileOutputStream(f);
            n_read = inputStream.read(buff, 0, buff.length);
            if (n_read <= 0) {
                // the peer left before the header, so there is no file to keep
                f.delete();
                return null;
            }
            inform_string = new String(buff, 0, n_read);

            int index = inform_string.indexOf("[");
            int index_e = inform_string.indexOf("]");

            if ((index < 0) || (index_e < 0))
                return null;
            // Text between the brackets that is not a number throws NumberFormatException. The
            // IOException handler below does not catch it.
            n_length = Integer.valueOf(inform_string.substring(index + 1, index_e));
            if (n_length <= 0) {
                return null;
            } else {
                // The "ok" reply tells the peer to start sending the file body.
                outputStream.write("ok".getBytes(), 0, "ok".getBytes().length);
                Log.e(TAG, "recv file size is " + n_length);
            }

            while ((n_read = inputStream.read(buff, 0, buff.length)) > 0) {
                n_length_total += n_read;

                wr.write(buff, 0, n_read);
                // Copying stops once the total equals the announced length. If one read pushes the
                // total past it, the loop runs until the stream ends, and the check below discards
                // the file.
                if (n_length == n_length_total) {
                    break;
                }
            }

            Log.e("recv", "recv file over , size is " + n_length_total);
            if (n_length != n_length_total) {
                file_name = "";
                f.delete();
            }

        } catch (IOException e) {
            e.printStackTrace();
            // a transfer that broke off leaves no file behind, as a short one does
            file_name = "";
            f.delete();
        } finally {
            try {
                if (wr != null)
                    wr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file_name;
    }

    /**
     * Broadcasts the update action only if the file exists. The intent carries no path or extras.
     */
    public void updateOTA(String fileName) {
        if((fileName == null) || fileName.isEmpty()){
            return;
        }
        File f = new File(fileName);
        if (f.exists() && (!f.isDirectory())) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("linsn.update");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Accepts only an archive that declares the player package, and replaces it with pm install
     * -r. If that install fails, the installed copy's signatures must equal the archive's; the old
     * app is then removed through UninstallApp and the install is tried once more. The player's
     * main activity is started afterwards, with one retry. A missing installed player gives false,
     * while IOException and InterruptedException are only logged and still return true.
     */
    public boolean install_apk(String fileName) {
        Log.e(TAG, "install_apk ");
        if((fileName == null) || fileName.isEmpty()){
            return false;
        }
        int returnValue = 0;
        File apkFile = new File(fileName);

        if (apkFile.exists() && (!apkFile.isDirectory())) {

            PackageInfo pi = mContext.getPackageManager().getPackageArchiveInfo(fileName,
                    PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
            if (pi == null || !pi.applicationInfo.packageName.equals("com.lxy.lxyplayer")) {
                Log.e(TAG, "unknow package");
                return false;
            }

            String cmd = "pm install -r " + fileName;
            String start = "am start -n " + "com.lxy.lxyplayer" + "/" + "com.lxy.lxyplayer" + ".MainActivity";
            try {
                returnValue = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd}).waitFor();
                if (returnValue != 0) {
                    // Only a package signed as the installed player is put in its place
                    PackageInfo installed = mContext.getPackageManager().getPackageInfo("com.lxy.lxyplayer",
                            PackageManager.GET_SIGNATURES);
                    if (!Arrays.equals(installed.signatures, pi.signatures))
                        return false;
                    UninstallApp app = new UninstallApp(mContext);
                    if (!app.startUninstall())
                        return false;

                    returnValue = Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd}).waitFor();
                    if (returnValue != 0)
                        return false;
                }

                returnValue = Runtime.getRuntime().exec(new String[]{"sh", "-c", start}).waitFor();
                if (returnValue != 0) {
                    returnValue = Runtime.getRuntime().exec(new String[]{"sh", "-c", start}).waitFor();
                    if (returnValue != 0)
                        return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            Log.e("recv", "install_apk over");
            return true;
        }

        return false;
    }


    public boolean install_linsnAndroidServer(String fileName) {
        Log.e("recv", "update linsn Android server");
        if((fileName == null) || fileName.isEmpty()){
            return false;
        }
        File apkFile = new File(fileName);

        if (apkFile.exists() && (!apkFile.isDirectory())) {

            // If the archive cannot be parsed, pi is null, which skips the name check and goes
            // straight to pm install. Only a parsed archive naming another package is refused. No
            // activity is started afterwards.
            PackageInfo pi = mContext.getPackageManager().getPackageArchiveInfo(fileName, PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                if (!pi.applicationInfo.packageName.equals("com.ad.linsn.linsnandroidserver")) {
                    Log.e(TAG, "unknow package");
                    return false;
                }
            }

            String cmd = "pm install -r " + fileName;
            try {
                if (Runtime.getRuntime().exec(new String[]{"sh", "-c", cmd}).waitFor() != 0)
                    return false;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.e("recv", "linsn Android server update over");
            return true;
        }

        return false;
    }

    /*
    * func: 恢复出厂设置
    * */
    void backToFactoryConfigure() {
        // Requests a master clear that also wipes external storage. Whether a reset happens
        // depends on the system receiver of this broadcast.
        Intent intent = new Intent("android.intent.action.MASTER_CLEAR");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("android.intent.extra.REASON", "MasterClearConfirm");
        intent.putExtra("android.intent.extra.WIPE_EXTERNAL_STORAGE", true);
        mContext.sendBroadcast(intent);
    }

    /*
    * func:清除文件
    * */
    public boolean DeleFile() {
        // Empties both folders and keeps the folders themselves, using dFile for subfolders.
        // Returns true only when both are empty or missing afterwards; list() gives null for a
        // missing folder.
        boolean retBoolean = false;

        File moviesDirectory = new File("/sdcard/Movies");
        if (moviesDirectory.exists() && moviesDirectory.isDirectory()) {
            File[] files = moviesDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        dFile(file.getAbsolutePath());
                    } else {
                        file.delete();
                    }
                }
            }
        }

        File linsnDirectory = new File("/sdcard/lisnsn_ky");
        if (linsnDirectory.exists() && linsnDirectory.isDirectory()) {
            File[] files = linsnDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        dFile(file.getAbsolutePath());
                    } else {
                        file.delete();
                    }
                }
            }
        }

        String[] moviesLeft = moviesDirectory.list();
        String[] linsnLeft = linsnDirectory.list();
        if ((moviesLeft == null || moviesLeft.length == 0)
                && (linsnLeft == null || linsnLeft.length == 0)) {
            retBoolean = true;
        }

        return retBoolean;
    }

    /**
     * Deletes a path recursively. A plain file is removed directly. A folder has its children
     * removed depth first and is then removed itself, because File.delete fails on a folder that
     * is not empty.
     */
    private void dFile(String file) {
        File fileCache = new File(file);
        if (!fileCache.exists())
            return;
        if (!fileCache.isDirectory()) {
            fileCache.delete();
        }
        if (fileCache.isDirectory()) {
            File[] files = fileCache.listFiles();
            if (files != null && files.length > 0) {
                for (File cache : files) {
                    if (fileCache.exists() && !cache.isDirectory()) {
                        cache.delete();
                    } else if (cache.isDirectory()) {
                        dFile(cache.getAbsolutePath());
                    }
                }
            }
            fileCache.delete();
        }
    }

    /**
     * Moves the font stored by recv_apk_file with fileType 3 into the font folder under the given
     * name, replacing any file of that name. Returns false for a null name or a missing temp file,
     * otherwise the result of renameTo.
     */
    public boolean addTTFFile(String name) {
        if (name == null) return false;

        File temp = new File("/sdcard/temp.ttf");
        if (!temp.exists() || temp.isDirectory()) {
            return false;
        }

        File directory = new File("/sdcard/linsn_ttf");
        if(!directory.exists() || !directory.isDirectory()){
            directory.mkdirs();
        }

        directory = new File("/sdcard/linsn_ttf" + File.separator + name);
        // Refuses names such as "../x.ttf" that resolve outside the font folder. Canonical paths
        // also resolve symbolic links.
        if (!isInsideFolder(new File("/sdcard/linsn_ttf"), directory)) {
            return false;
        }
        if (directory.exists() && !directory.isDirectory()) {
            directory.delete();
        }

        return temp.renameTo(directory);
    }

    /**
     * The separator added to the base path keeps a sibling such as "/sdcard/linsn_ttf2" from
     * matching by prefix. The base folder itself does not pass this test.
     */
    private boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps "o" to "open" and "c" to "close" and overwrites the config file with that word. Any
     * other value returns false without writing, and a null s throws. Both words are ASCII, so
     * str.length() equals the byte count.
     */
    public boolean EnableUSB4g(String s){
        boolean ret = false;
        String str = null;

        if(s.equals("o")){
            str = "open";
        }else if(s.equals("c")){
            str = "close";
        }else{
            return false;
        }
        File cfgFile = new File("/data/misc/ethernet/usbcfg.txt");

        FileOutputStream wr = null;
        try {
            wr = new FileOutputStream(cfgFile);
            wr.write(str.getBytes(), 0, str.length());
            wr.close();
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Runs UninstallApp.startUninstall, logs the outcome and returns it unchanged.
     */
    public boolean startTest(){

        boolean b;
        UninstallApp uninstallApp = new UninstallApp(mContext);
        b = uninstallApp.startUninstall();

        if(b){
            Log.e(TAG, "ok");
        }else{
            Log.e(TAG, "failed");
        }
        return b;
    }
}
