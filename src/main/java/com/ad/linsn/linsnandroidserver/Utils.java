/*
 * Gathers device helpers: a sleep call used between card commands, shell wrappers that capture the
 * screen or restart adbd, logcat recording to a rotating file on /sdcard, and NTP queries that log
 * how far the local clock is from network time. Each long task is a Thread subclass that a public
 * method creates and starts, so the caller returns at once. The exception is startTest, which
 * calls run() directly and so runs Ttime's twenty one-second passes on the caller's thread. No
 * state is shared between methods.
 */
package com.ad.linsn.linsnandroidserver;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.net.NetworkPolicyManager;
import android.net.SntpClient;
import android.os.SystemProperties;
import android.provider.Settings;
import android.security.KeyStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.android.internal.telephony.RILConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Utils {
    /**
     * Used by VideoSourcesChange to give the card time to answer; an interrupt ends the sleep
     * early and is only printed, not rethrown.
     */
    static void msDelay(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    public void getSc() {
        int xx = RILConstants.PREFERRED_NETWORK_MODE;
    }

    /**
     * Looks for the first display whose name exactly matches "Built-in Screen" (case-sensitive),
     * then writes a 600x600 ARGB_8888 bitmap made with that display's metrics to /sdcard/123.jpeg
     * at quality 100. It returns with no output if either system service is null or no display
     * matches.
     */
    public void getScreen() {
        WindowManager manager = (WindowManager) KeyStore.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (manager == null) {
            return;
        }
        DisplayManager mDisplayMgr = (DisplayManager) KeyStore.getApplicationContext().getSystemService(
                Context.DISPLAY_SERVICE);
        if (mDisplayMgr == null) {
            return;
        }
        Display displays[] = mDisplayMgr.getDisplays();
        boolean found = false;
        Display find = null;
        for (Display d : displays) {
            String name = d.getName();
            Log.e("utils", "get display name is " + name);
            if (name.equals("Built-in Screen")) {
                find = d;
                found = true;
                break;
            }
        }
        if (!found)
            return;
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        find.getMetrics(mDisplayMetrics);
        Bitmap bitmap = Bitmap.createBitmap(mDisplayMetrics, 600, 600, Bitmap.Config.ARGB_8888);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream("/sdcard/123.jpeg");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startRecordLogcat() {
        new LogcatRecord().start() ;
    }

    /**
     * Reply format on out: the bytes "error", or a header "ok{N}" followed by the N bytes of the
     * PNG. For example, a 2048-byte capture sends "ok{2048}" and then 2048 bytes. A non-zero exit
     * code from screencap also produces "error".
     */
    public void screenShot(OutputStream out) throws IOException {
        int result = 0;
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "screencap /sdcard/screen.png"});
            result = process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            out.write("error".getBytes(), 0, "error".getBytes().length);
            return;
        }
        if (result != 0) {
            out.write("error".getBytes(), 0, "error".getBytes().length);
            return;
        }
        File file = new File("sdcard/screen.png");
        if (!file.exists() || file.isDirectory()) {
            out.write("error".getBytes(), 0, "error".getBytes().length);
            return;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            long t = file.length();
            String tt = "ok{" + t + "}";
            out.write(tt.getBytes(), 0, tt.getBytes().length);
            byte[] buff = new byte[1024];
            int readLen = 0;
            // Copying continues only while a read fills the whole 1024-byte buffer; the first
            // shorter read is written and ends the loop. A 2500-byte file is read as 1024, 1024
            // and 452 bytes.
            do {
                readLen = in.read(buff, 0, buff.length);
                if (readLen <= 0)
                    break;
                out.write(buff, 0, readLen);
            } while (readLen == buff.length);
        }
    }

    public void startTest() {
        new Ttime().run() ;
    }

    /**
     * Automatic time is set to 0 in global settings before the thread starts, so the system does
     * not change the clock while the offsets are logged.
     */
    public void startNtpTime() {
        Settings.Global.
                putInt(KeyStore.getApplicationContext().getContentResolver(),
                        Settings.Global.AUTO_TIME, 0);
        new timeThread().start();
    }

    /**
     * Logs local time minus NTP time in milliseconds; a positive value means the device clock is
     * ahead. A -1 from the query is taken as failure.
     */
    private void setNtp() {
        String server = "ntp.sjtu.edu.cn";
        Log.e("time", "start set ntp");
        long t = getTimeFromNtpServer(server);
        if (t == -1) {
            Log.e("time", "get ntp time error");
        } else {
            long s = System.currentTimeMillis();
            t = s - t;
            Log.e("time", "set ntp ok , 相差时间为: " + t);
        }
    }

    /**
     * requestTime blocks for up to 20000 ms; getNtpTime is read only after a successful request.
     */
    private long getTimeFromNtpServer(String ntpServer) {
        SntpClient sntpClient = new SntpClient();
        int timeOut = 20000;
        if (sntpClient.requestTime(ntpServer, timeOut)) {
            return sntpClient.getNtpTime();
        }
        return -1;
    }

    /**
     * Runs twenty passes, each sleeping 1 s and then sending a fresh blocking NTP request, so it
     * lasts at least 20 s and longer when requests wait for their timeout.
     */
    public class timeThread extends Thread {
        @Override
        public void run() {
            int t = 20;
            while (t-- > 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setNtp();
            }
        }
    }

    public void netADB() {
        new ADBStart().start();
    }

    /**
     * Sets the adb TCP port property to 5555 and then stops and restarts adbd through sh, so the
     * new port is in use after the restart. If the stop command exits non-zero, the start is never
     * tried.
     */
    private class ADBStart extends Thread {
        @Override
        public void run() {
            SystemProperties.set("service.adb.tcp.port", "5555");
            int res = 0;
            try {
                Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "stop adbd"});
                res = process.waitFor();
                if (res != 0) {
                    Log.e("Utils", "stop adbd error");
                    return;
                }
                process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "start adbd"});
                res = process.waitFor();
                if (res != 0) {
                    Log.e("Utils", "stop adbd error");
                }
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one NTP request with a 16520 ms timeout. The loop then reads getNtpTime from that same
     * answer twenty times, once per second, and logs it minus the current local time; the loop
     * sends no new request.
     */
    public class Ttime extends Thread {
        @Override
        public void run() {
            SntpClient sntpClient = new SntpClient();
            if (!sntpClient.requestTime("pool.ntp.org" ,16520)) {
                     Log.e("ntp" , "connect error") ;
                     return ;
            }

            long currentTime;
            int t = 20 ;
            while (t-->0) {
                currentTime = sntpClient.getNtpTime();
                if (currentTime > 0) {
                    Log.e("npt", "时间相差为: " + (currentTime - System.currentTimeMillis()));
                } else {
                    Log.e("ntp", "get ntp time error");
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Chooses the next logcat file name. If no match is found, or the longest name is 10 chars or
     * fewer (for example "logcat.txt"), it uses logcat1.txt. Otherwise it strips the extension and
     * appends "1.txt", so "logcat1.txt" becomes "logcat11.txt". Once the stripped name reaches 20
     * chars, every logcat .txt file is deleted and numbering restarts at logcat1.txt.
     */
    private class LogcatRecord extends Thread {
        @Override
        public void run() {
            File file = new File("/sdcard");
            if (!file.exists() || !file.isDirectory()) {
                return  ;
            }
            File fs [] = file.listFiles() ;
            String fileName = "" ;
            // Keeps the longest matching name, the newest file, whatever order listFiles returns.
            for (File f:fs) {
                String name = f.getName() ;
                if (!(name.endsWith(".txt") && name.contains("logcat"))) {
                    continue;
                }
                if (name.length() > fileName.length())
                    fileName = name ;
            }
            if (fileName.length() > 10) {
                fileName = fileName.substring(0, fileName.lastIndexOf("."));
            } else {
                fileName = "logcat1.txt";
            }
            if (fileName.length() >= 20) {
                for (File f:fs) {
                    String name = f.getName() ;
                    if (!(name.endsWith(".txt") && name.contains("logcat"))) {
                        continue;
                    }
                    f.delete() ;
                }
                fileName = "logcat1.txt";
            }
            // The name equals logcat1.txt only after the reset or fallback above, and those names
            // already have their extension.
            if (!fileName.equals("logcat1.txt")) {
                fileName = fileName + "1.txt";
            }

            // The shell redirect is not waited on, so logcat keeps writing after run returns. No
            // command runs while MainActivity.isOLD is true.
            String command = "logcat > /sdcard/" + fileName ;
            try {
                if (!MainActivity.isOLD)
                    Runtime.getRuntime().exec(new String[]{"sh", "-c", command});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the restrict-background flag and discards the value.
     */
    private void test() {
        NetworkPolicyManager networkPolicyManager = NetworkPolicyManager.from(KeyStore.getApplicationContext()) ;
        networkPolicyManager.getRestrictBackground();
    }

}
