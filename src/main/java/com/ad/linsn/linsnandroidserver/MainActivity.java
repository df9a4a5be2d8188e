/*
 * Runs a background Android service that listens on TCP port 9985 and answers text commands from
 * network clients, with one thread per connection. The commands read or change Wi-Fi, Ethernet,
 * hotspot, HDMI, volume, video source, clock, APN and device name, and can also install packages,
 * take firmware updates, add fonts, reset, reboot and turn the screen off or on. Each client's
 * bytes pass through ClientThread, which routes them either to setDevName or to AnalysisOrder.
 * AnalysisOrder then dispatches by prefix to GetOrder, SetOrder or OtherOrder, and the reply
 * string goes back on the same socket. The setup in onStartCommand also starts a handler thread
 * for Ethernet events, a watchdog that relaunches a player app, an optional Ethernet auto-connect
 * monitor and an IP broadcaster. PROGRAM_RUN is shared by these threads and stops their loops, and
 * onDestroy closes everything again.
 */
package com.ad.linsn.linsnandroidserver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.EthernetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Random;

/**
 * A started Service, not an Activity: onBind returns null, so it is driven only through
 * onStartCommand.
 */
public class MainActivity extends Service {
    final String TAG = "LinsnServer";
    private final boolean DBG_RCODRE = false;
    private ClientMonitor clientMonitor;
    /**
     * Read by every ClientThread and by MonitorPlayer on each pass of their loops, so it is
     * volatile and is written only through setProgram_run.
     */
    private volatile boolean PROGRAM_RUN = true;
    /**
     * Static and created once in onCreate; stays null if binding the port fails, and ClientMonitor
     * then exits straight away.
     */
    private static ServerSocket serverSocket;
    /**
     * Static so other classes can reach it through getHandler; it is null before the first start
     * and again after onDestroy.
     */
    private static EventHandle eHandler;

    private EthernetConnectDirectly ethernetConnectDirectly;
    private EthernetConnectDO ethernetConnectDO;
    /**
     * Copied from the "auto" preference in onStartCommand; SetOrder case 2 checks it before
     * touching the auto-connect monitor objects.
     */
    private boolean EDFuncStart = false;

    private EthernetManager ethernetManager;

    final int EVT_ETHERNET = 1;
    final int ETHERNET08 = 1;

    /**
     * Chooses which of the two Ethernet auto-connect classes onStartCommand creates, and onDestroy
     * and SetOrder follow the same choice.
     */
    public static boolean isOLD = false;


    private IPBroad ipBroad;

    /**
     * Runs on every onStartCommand, not just the first. The hotspot is handled when it is off, or
     * when the wap0 interface exists. A default SSID is swapped for a random one; any other SSID
     * is just re-enabled.
     */
    private void User_init()
    {
        APManager apManager = new APManager(this);

        if (!apManager.isApEnabled() || isDualWifi()) {
            String apssid = apManager.getApSSID();
            if (apssid.equals("AndroidAP") || apssid.equals("LinsnAP")) {
                Random r = new Random();
                // nextInt(189) yields 0 to 188, so the suffix is 10 to 198, e.g. 42 gives
                // "AndroidAP_52".
                apssid = "AndroidAP_" + (r.nextInt(189) + 10);
                apManager.openWifiAp(apssid, "12345678");
            }else
                apManager.enableAp(true);
        }

        CellularNet cellularNet = new CellularNet(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG,"onCreate");

        try {
            // Binding here rather than in onStartCommand means a repeated start does not try to
            // bind the port again.
            serverSocket = new ServerSocket(9985);
            serverSocket.setReuseAddress(true);
        }catch (IOException e){
            e.printStackTrace();
        }

        ethernetManager = (EthernetManager) getSystemService(Context.ETHERNET_SERVICE);

    }

    private HandlerThread handlerThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG,"onStartCommand 2019.10.21");
        User_init();
        // Set before the early return, so a restart after the flag was cleared lets new client
        // loops run again.
        setProgram_run(true);
        // A repeated start finds the threads of the first one running
        if (clientMonitor != null)
            return START_STICKY;

        handlerThread = new HandlerThread("linsnHandler");
        handlerThread.start();
        // Messages posted through getHandler are handled on this dedicated looper thread, not on
        // the main thread.
        eHandler = new EventHandle(handlerThread.getLooper());

        clientMonitor = new ClientMonitor();
        clientMonitor.start();

        MonitorPlayer monitorPlayer = new MonitorPlayer();
        monitorPlayer.start();

        SharedPreferences sharedPreferences
                = getSharedPreferences("EthernetDirect",MODE_PRIVATE);
        // The auto-connect monitor is on unless the "auto" key was stored as false.
        EDFuncStart = sharedPreferences.getBoolean("auto",true);

        if(EDFuncStart) {
            if (isOLD){
                ethernetConnectDO = new EthernetConnectDO(this, ethernetManager);
                ethernetConnectDO.startMonitor();
            } else {
                ethernetConnectDirectly = new EthernetConnectDirectly(this, ethernetManager);
                ethernetConnectDirectly.startMonitor();
            }
        }

        ipBroad = new IPBroad(ethernetManager);
        ipBroad.start();

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Quitting the looper and nulling eHandler stops static getHandler callers from reaching a
        // dead thread.
        handlerThread.quit();
        eHandler = null;
        if(clientMonitor != null && clientMonitor.isAlive())
            clientMonitor.stopThread();
        if(ipBroad != null)
            ipBroad.IPBstop();
        // Clearing the flag ends the MonitorPlayer loop and each ClientThread loop on their next
        // check.
        if(PROGRAM_RUN)
            setProgram_run(false);
        try {
            if(serverSocket != null)
                serverSocket.close();
        }catch (IOException e){
            e.printStackTrace();
        }

        if (MainActivity.isOLD){
            if (ethernetConnectDO != null)
                ethernetConnectDO.DestroyRec();
        }else {
            if (ethernetConnectDirectly != null)
                ethernetConnectDirectly.DestroyRec();
        }

        // A wake lock left over from ScreenOff is released so the CPU is not kept awake after the
        // service is gone.
        if(screenLock != null && screenLock.isHeld())
            screenLock.release();
    }

    /**
     * Takes the raw bytes of a SET+[9] message so the name can be decoded as GB2312. a is the
     * first '{' within len bytes. The downward loop has no break, so b ends as the lowest-index
     * '}'. For "SET+[9]{abc}", a is 7 and b is 11, giving 11-7-1 = 3 bytes, "abc". With no '{', a
     * stays 0.
     */
    private boolean setDevName(byte[] name,int len)
    {
        if(name.length < len){
            return false;
        }
        int i;
        int a,b;
        a = b = 0;
        for( i = 0; i < len; ++i){
            if(name[i] == '{'){
                a = i;
                break;
            }
        }

        for( i = len - 1; i >= 0; --i){
            if(name[i] == '}'){
                b = i;
            }
        }
        String nName;
        try {
            nName = new String(name, a+1,b - a - 1,"GB2312");
        }catch (UnsupportedEncodingException e){
            e.printStackTrace();
            return false;
        }
        Log.e(TAG,"get name is " + nName);
        DeviceInfo deviceInfo = new DeviceInfo(this);
        deviceInfo.setName(nName);
        return true;
    }

    /**
     * True only when the text up to and including the first ']' is exactly "SET+[9]". For example
     * "SET+[9]{x}" matches, while "SET+[09]{x}" does not and goes on to AnalysisOrder.
     */
    private boolean isSetName(String msg)
    {
        if(msg != null && msg.length() > 0){
            int a = msg.indexOf("]");
            if(a>0){
                String head = msg.substring(0,a + 1);
                return head.equals("SET+[9]");
            }else return false;
        }else
            return false;
    }

    /**
     * The first four characters pick the handler. Shorter messages keep their whole text as the
     * head and fall to the default reply. Every path writes one reply, except an OTH+ handler that
     * returns "no".
     */
    private void AnalysisOrder(String msg, OutputStream outputStream,InputStream inputStream) throws IOException {
        String head = msg.substring(0,Math.min(4,msg.length()));
        switch (head)
        {
            case "GET+":
            {
                int a = msg.indexOf("[");
                int b = msg.indexOf("]");
                // The index must be digits between the first '[' and the first ']'. For example
                // "GET+[10]" yields 10, while "GET+[]" or "GET+[x]" is rejected here.
                if(a < 0 || b <= a || !msg.substring(a + 1,b).matches("\\d+")){
                    outputStream.write("error command".getBytes());
                    break;
                }
                int value = Integer.valueOf(msg.substring(a+1,b));
                // GetOrder knows only 0 to 11. Numbers 12 to 20 pass this check, and GetOrder
                // returns null for them, which becomes "error command".
                if(value > 20){
                    outputStream.write("error command".getBytes());
                }else {
                    try {
                        String s = GetOrder(value);
                        if (s == null)
                            s = "error command";
                        Log.e(TAG, "return message is : " + s);
                        outputStream.write(s.getBytes());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case "SET+":
            {
                // Passes the text after "SET+", so the bracket and any '+' or braces are searched
                // within that remainder.
                String s = SetOrder(msg.substring(4,msg.length()));

                Log.e(TAG,"return message is " + s);
                if(s != null)
                    outputStream.write(s.getBytes(),0,s.getBytes().length);
                else
                    outputStream.write("error".getBytes(),0,"error".getBytes().length);
                break;
            }
            case "OTH+":
            {
                String s = OtherOrder(msg.substring(4,msg.length()),inputStream,outputStream);
                // "no" means the handler has already written to the client itself and wants
                // nothing more sent.
                if(s != null && s.equals("no")){
                    break;
                }
                if(s != null)
                    outputStream.write(s.getBytes(),0,s.getBytes().length);
                else
                    outputStream.write("error command".getBytes(),0,"error command".getBytes().length);
                break;
            }
            default:
                outputStream.write("error command".getBytes(),0,"error command".getBytes().length);
                break;
        }
    }


    /**
     * Same bracket parsing as SetOrder. The file cases first write "ok" so the client knows to
     * start streaming, then hand the socket streams to OtherFunction. The last argument of
     * recv_apk_file picks how the received file is treated: 0 for APK install, 1 for this server,
     * 2 for OTA, 3 for a font.
     */
    private String OtherOrder(String command,InputStream inputStream,OutputStream outputStream)  throws IOException {
        int a = command.indexOf("[");
        int b = command.indexOf("]");

        if(a < 0 || b <= a || !command.substring(a + 1,b).matches("\\d+"))
            return "error";
        int otherOrder = Integer.valueOf(command.substring(a + 1,b));

        String resultStr;

        switch (otherOrder)
        {
            case 0:
            {
                outputStream.write("ok".getBytes(),0,"ok".getBytes().length);
                OtherFunction otherFunction = new OtherFunction(this);
                String path = otherFunction.recv_apk_file(inputStream,outputStream,0);
                // A null or empty path means the transfer produced no file, so installation is not
                // attempted.
                if(path != null && !path.equals("")){
                    if(otherFunction.install_apk(path))
                        resultStr = "success";
                    else
                        resultStr = "error failed";
                } else
                    resultStr = "error";
                return resultStr;
            }
            case 1:
            {
                OtherFunction otherFunction = new OtherFunction(this);
                otherFunction.backToFactoryConfigure();
                return "ok";
            }
            case 2:
            {
                return "error unSupport";
            }
            case 3:
            {
                outputStream.write("ok".getBytes(),0,"ok".getBytes().length);
                OtherFunction otherFunction = new OtherFunction(this);
                String path = otherFunction.recv_apk_file(inputStream,outputStream,2);
                // Unlike case 0, only null is checked here, so an empty path still reaches
                // updateOTA.
                if(path != null){
                    otherFunction.updateOTA(path);
                    return "ok";
                }else
                    return "error command";
            }
            case 4:
            {
                outputStream.write("ok".getBytes(),0,"ok".getBytes().length);
                OtherFunction otherFunction = new OtherFunction(this);
                String path = otherFunction.recv_apk_file(inputStream,outputStream,1);
                // The reply is "error" whatever install_linsnAndroidServer does.
                otherFunction.install_linsnAndroidServer(path);
                return "error";
            }
            case 5:
            {
                // Searches for '+' from the ']' onward. For example "[5]+s" has b at 2 and c at 3,
                // giving "s", which turns the screen off. ScreenControl's own reply is not used;
                // "ok" is returned either way.
                int c = command.indexOf("+",b);
                if(c > b){
                    resultStr = command.substring(c + 1,command.length());
                    ScreenControl(resultStr);
                    return "ok";
                }
                return "error command";

            }
            case 6:
            {
                PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
                // getSystemService can return null, so reboot is only tried when the manager
                // exists; the "ok" may never reach the client if the reboot goes ahead.
                if(powerManager != null)
                    powerManager.reboot("reboot");
                return "ok";
            }
            case 7:
            {
                int nameStart = command.indexOf("{");
                int nameEnd = command.indexOf("}");
                // Rejects a missing '{', an empty "{}" and a '}' before the '{'; the check on the
                // next line repeats the empty-name case.
                if(nameStart < 0 || nameEnd == nameStart + 1 || nameEnd <= nameStart)
                    return "error command";
                String fontName = command.substring(nameStart + 1,nameEnd);
                if(fontName.length() <= 0)
                    return "error command";
                outputStream.write("ok".getBytes(),0,"ok".getBytes().length);
                OtherFunction otherFunction = new OtherFunction(this);
                // The font data is streamed in before addTTFFile runs, and the path returned by
                // the transfer is not used.
                otherFunction.recv_apk_file(inputStream,outputStream,3);
                if (otherFunction.addTTFFile(fontName))
                    return "ok";
                return "error unSupport";
            }
            case 8:
            {

                return (new OtherFunction(this).DeleFile())?"ok":"error command";
            }
            case 9:
            {
                return "error unSupport";
            }
        }

        return "error command";
    }

    /**
     * Receives the text after "SET+", e.g. "[1]+data". The number in brackets selects the setting.
     * Most cases then take either the text after the first '+' or the text inside the first
     * "{...}", and hand it to a helper that builds the reply.
     */
    private String SetOrder(String command)
    {
        int a = command.indexOf("[");
        int b = command.indexOf("]");
        if(a < 0 || b <= a || !command.substring(a + 1,b).matches("\\d+"))
            return "error";
        int setOrder = Integer.valueOf(command.substring(a + 1,b));

        switch (setOrder)
        {
            case 1:     //wifi
            {
                int wifiStart = command.indexOf("+");
                // Rejects a missing '+' or a '+' as the last character, so the helper always gets
                // at least one character.
                if(wifiStart < 0 || wifiStart == command.length() - 1)
                    return "error command";
                WifiManage wifiManage = new WifiManage(this);
                return wifiManage.setOrder(command.substring(wifiStart + 1,command.length()));
            }
            case 2:
            {
                int orderStart = command.indexOf("+");
                if(orderStart < 0 || orderStart == command.length() - 1)
                    return "error command";
                EthernetMa ethernetMa = new EthernetMa(this,ethernetManager);
                String ipConfig = command.substring(orderStart + 1,command.length());

                // Before a manual address is applied, the auto-connect monitor started in
                // onStartCommand is told about it (old class) or shut down (new class). This only
                // happens when it was started.
                if(EDFuncStart){
                    if(MainActivity.isOLD) {
                        ethernetConnectDO.ipSetted = true;
                    } else {
                        ethernetConnectDirectly.DestroyRec();
                    }
                }

                return ethernetMa.setOrder(ipConfig);
            }
            case 3:
            {
                int orderStart = command.indexOf("+");
                if(orderStart < 0 || orderStart == command.length() - 1)
                    return "error command";
                APManager apManager = new APManager(this);
                return apManager.setOrder(command.substring(orderStart + 1,command.length()));
            }
            case 4:
            {
                int start = command.indexOf("{");
                int end = command.indexOf("}");
                if(start < 0 || end <= start){
                    return "error command";
                }
                // Rejects "{}", where the name would be empty; the same guard is used in cases 5,
                // 6 and 9.
                if(start + 1 >= end)
                    return "error command";
                String modeStr = command.substring(start + 1,end);
                OtherFunction otherFunction = new OtherFunction(this);
                return otherFunction.SetHdmiMode(modeStr);
            }
            case 5:
            {
                int start = command.indexOf("{");
                int end = command.indexOf("}");
                if(start < 0 || end <= start){
                    return "error command";
                }
                if(start + 1 >= end)
                    return "error command";
                String volumeStr = command.substring(start + 1,end);
                // The brace text must be a decimal integer; set_audio gets it with false as its
                // second argument.
                int nums = Integer.valueOf(volumeStr);
                return new AudioManage(this).set_audio(nums,false)?"ok":"error";
            }
            case 6:
            {
                int start = command.indexOf("{");
                int end = command.indexOf("}");
                if(start < 0 || end <= start){
                    return "error command";
                }
                if(start + 1 >= end)
                    return "error command";
                int type = Integer.valueOf(command.substring(start + 1,end));
                // setCardVideoMode reports success with 1; any other value becomes "error failed".
                return new VideoSourcesChange().setCardVideoMode(type,true) == 1?"ok":"error failed";
            }
            case 7:     // set time
            {
                int positionAppend = command.indexOf("+");
                int start = command.indexOf("{");
                int end = command.indexOf("}");
                // Needs a '{' after position 0, a '}' and a '+'. The text from after the '+' up to
                // and including the '}' goes to setDateAndTime, so for "[7]+{...}" the braces are
                // kept.
                if(start > 0 && end > 0 && positionAppend >= 0) {
                    if (start + 1 >= end) {
                        Log.e(TAG,"error one");
                        return "error command";
                    }
                } else {
                    Log.e(TAG,"error one");
                    return "error command";
                }
                TimeContrl timeContrl = new TimeContrl(this);
                return timeContrl.setDateAndTime(command.substring(positionAppend + 1,end + 1));
            }
            case 8:     //set apn
            {
                int apnAppend_posi = command.indexOf("+");
                // Only a trailing '+' is refused. With no '+' at all, the index is -1, so the
                // whole command, bracket included, is passed on.
                if(apnAppend_posi == command.length()- 1){
                    return "error unSupport";
                }
                CellularNet cellularNet = new CellularNet(this);
                return cellularNet.addAndSetApn(command.substring(apnAppend_posi + 1,command.length()))?"ok":"error unSupport";
            }
            case 9:
            {
                int start = command.indexOf("{");
                int end = command.indexOf("}");
                if(start < 0 || end <= start){
                    return "error command";
                }
                if(start + 1 >= end)
                    return "error command";
                String devName = command.substring(start + 1,end);
                // Names of 80 characters or more are refused; this path decodes the name as a Java
                // string, while ClientThread sends plain SET+[9] messages through setDevName
                // instead.
                if(devName.length() >= 80){
                    return "error date";
                }
                DeviceInfo deviceInfo = new DeviceInfo(this);
                deviceInfo.setName(devName);
                return "ok";
            }
        }

        return "error command";
    }

    /**
     * Maps a GET+ index to a reply string; indexes without a case return null, which AnalysisOrder
     * turns into "error command".
     */
    private String GetOrder(int orderNums)
    {
        switch (orderNums)
        {
            case 0:
            {
                DeviceInfo deviceInfo = new DeviceInfo(this);
                return deviceInfo.getDevInfo();
            }
            case 1:
            {
                WifiManage wifiManage = new WifiManage(this);
                List<String> wifiNames = wifiManage.getScanList();
                if(wifiNames == null || wifiNames.isEmpty())
                    return "error failed";
                String result;
                try {
                    String resultUTF8 = wifiNames.toString();
                    // Encoding to GB2312 and decoding back turns any character the charset cannot
                    // represent into '?', so the list is sent in a form the GB2312 text of this
                    // protocol can carry.
                    byte[] resultByte = resultUTF8.getBytes("GB2312");
                    result = new String(resultByte,"GB2312");
                    return result;
                }catch (UnsupportedEncodingException e){
                    e.printStackTrace();
                    // If GB2312 is unsupported, the reply becomes the uptime in the same form as
                    // case 10 instead of the scan list.
                    long nowTime = SystemClock.elapsedRealtime() / 1000;
                    long nHour = nowTime / 60 / 60;
                    long nMin = nowTime / 60;
                    long nSec = nowTime % 60;

                    nMin = nMin - nHour * 60;
                    return "{"+nHour+"+"+nMin+"+"+nSec+"}";
                }
            }
            case 2:
            {
                EthernetMa ethernetMa = new EthernetMa(this,ethernetManager);
                return ethernetMa.getEthernetInfo();
            }
            case 3:
            {
                APManager apManager = new APManager(this);
                return apManager.getApInfo();
            }
            case 4:
            {
                OtherFunction otherFunction = new OtherFunction(this);
                return otherFunction.get_hdmi_mode(0);
            }
            case 5:
            {
                AudioManage audioManage = new AudioManage(this);
                return audioManage.get_volume();
            }
            case 6:
            {
                return String.valueOf(new VideoSourcesChange().getCardVideoMode());
            }
            case 7:
            {
                OtherFunction otherFunction = new OtherFunction(this);
                return otherFunction.get_hdmi_mode(1);
            }
            case 8:
            {
                WifiManage wifiManage = new WifiManage(this);
                // "c" when Wi-Fi is off; otherwise "o+dhcp+" or "o+static+" followed by the IP
                // from getWifiIp.
                String returnMes = wifiManage.isWifiEnable()?"o":"c";
                if(returnMes.equals("c"))
                    return returnMes;
                returnMes = returnMes + "+" + (wifiManage.isWifiDHCP()?"dhcp":"static") + "+" + wifiManage.getWifiIp();

                return returnMes;
            }
            case 9:
            {
                TimeContrl timeContrl = new TimeContrl(this);
                return timeContrl.getDateAndTime();
            }
            case 10:
            {
                // Uptime since boot in seconds. For 3725 s, nHour is 1 and nMin starts as 62 and
                // becomes 62 - 60 = 2, while nSec is 5, giving "{1+2+5}". Hours are not wrapped at
                // 24.
                long nowTime = SystemClock.elapsedRealtime() / 1000;
                long nHour = nowTime / 60 / 60;
                long nMin = nowTime / 60;
                long nSec = nowTime % 60;
                nMin = nMin - nHour * 60;
                return "{"+nHour+"+"+nMin+"+"+nSec+"}";
            }
            case 11:
            {
                DeviceInfo deviceInfo = new DeviceInfo(this);
                return deviceInfo.getPVName();
            }
        }
        return null;
    }

    /**
     * Serves one accepted connection on its own thread. Each read of up to 200 bytes is treated as
     * a whole command, so a command split across reads, or two commands in one read, is not put
     * back together.
     */
    class ClientThread extends Thread
    {
        private Socket socket = null;
        private InputStream inputStream = null;
        private OutputStream outputStream = null;

        private ClientThread(Socket socket)
        {
            this.socket= socket;
        }

        @Override
        public void run() {
            byte[] head = new byte[200];

            try{
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                // A client silent for 3,600,000 ms gets a SocketTimeoutException, which is an
                // IOException, so the connection ends through the catch and finally.
                socket.setSoTimeout(3600000);   //60 min
                // The first read is a greeting whose content is ignored; the "ok" reply tells the
                // client that commands may follow.
                inputStream.read(head,0,200);
                outputStream.write("ok".getBytes(),0,"ok".getBytes().length);

                while (PROGRAM_RUN){

                    int nRet = inputStream.read(head,0,200);
                    // Zero or -1 means the peer closed the stream, so the loop ends.
                    if(nRet <= 0){
                        break;
                    }
                    String str = new String(head,0,nRet,"GB2312");
                    if(isSetName(str)){
                        // Passes the raw bytes rather than str so setDevName can cut out the
                        // braces and decode the name itself.
                        if(setDevName(head,nRet))
                            outputStream.write("ok".getBytes(),0,"ok".getBytes().length);
                        else
                            outputStream.write("error command".getBytes(),0,"error command".getBytes().length);
                    }else if(str.equals("close")){
                        break;
                    }else{
                        AnalysisOrder(str,outputStream,inputStream);
                    }
                }
            }catch (IOException e){
                Log.e(TAG,"socket error");
                e.printStackTrace();
            }finally {
                // Runs on every exit path (close, end of stream, timeout or error), so the streams
                // and socket are always closed.
                stopThread();
            }
        }

        /**
         * Synchronized so two callers cannot close the same streams at once; the first IOException
         * skips the remaining closes.
         */
        public synchronized void stopThread() {
            try {
                if(inputStream != null)
                    inputStream.close();
                if(outputStream != null)
                    outputStream.close();
                if(socket != null)
                    socket.close();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts connections and starts one ClientThread per socket. There is no limit on how many
     * run at once.
     */
    private class ClientMonitor extends Thread
    {
        private volatile boolean isStop = false;

        @Override
        public void run() {
            // When port 9985 was in use at onCreate there is no socket to accept on
            while (!isStop && serverSocket != null){
                try {
                    Socket socket = serverSocket.accept();
                    ClientThread clientThread = new ClientThread(socket);
                    clientThread.start();
                }catch (IOException e)
                {
                    // A failed accept is logged and the loop tries again; after onDestroy closes
                    // the socket, the stop flag set beforehand ends the loop.
                    e.printStackTrace();
                }
            }

        }

        public void stopThread() {
            isStop = true;
        }
    }

    /**
     * Synchronized so start and destroy do not write the flag at the same time; readers rely on
     * the volatile field.
     */
    private synchronized void setProgram_run(boolean pRun)
    {
        PROGRAM_RUN = pRun;
    }


    private class EventHandle extends Handler{

        public EventHandle(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case EVT_ETHERNET:
                {
                    // ETHERNET08 asks for the fixed address set below. ipSetted on the new
                    // auto-connect class is set first so it knows an address was assigned; the
                    // string holds address, mask and gateway joined by '+'.
                    if (msg.arg1 == ETHERNET08){
                        if (ethernetConnectDirectly != null)
                            ethernetConnectDirectly.ipSetted = true;
                        Log.e(TAG, "From USB Event : set Ethernet IP is 192.168.0.8");
                        EthernetMa ethernetMa = new EthernetMa(getApplicationContext(),ethernetManager);
                        ethernetMa.analysisStrAndSetIP("192.168.0.8+255.255.255.0+192.168.0.1");
                    }
                    break;
                }
                default:
                    Log.e(TAG, "Unkown handler message");
                    break;
            }
        }
    }

    /**
     * Static and not reference-counted, so one release frees it however many times acquire ran;
     * ScreenWakeUp nulls it, so the next ScreenOff makes a new one.
     */
    public static PowerManager.WakeLock screenLock;

    public void ScreenOff()
    {
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (power == null)
            return;

        if (screenLock == null) {
            // A partial wake lock keeps the CPU running after the display goes off, so the server
            // keeps answering while the screen is dark.
            screenLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
            screenLock.setReferenceCounted(false);
        }
        screenLock.acquire();
        // goToSleep and wakeUp below are system-level PowerManager calls, available only to apps
        // with system permissions.
        power.goToSleep(SystemClock.uptimeMillis());
    }

    public void ScreenWakeUp()
    {
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Unlike ScreenOff, this does not check the PowerManager for null.
        power.wakeUp(SystemClock.uptimeMillis());

        if (screenLock!=null&&screenLock.isHeld())
            screenLock.release();

        screenLock = null;
    }

    /**
     * Only the first character counts: 'r' wakes the screen and 's' turns it off; any other
     * character returns "error command".
     */
    private String ScreenControl(String contrl_str)
    {
        switch (contrl_str.charAt(0))
        {
            case 'r':
            {
                ScreenWakeUp();
                break;
            }
            case 's':
            {
                ScreenOff();
                break;
            }
            default:
                return "error command";
        }
        return "ok";
    }

    /**
     * Checks once a minute whether a process line from ps contains the player package, and starts
     * the player through its launch intent when none does. The first check happens only after the
     * first 60 s wait.
     */
    private class MonitorPlayer extends Thread{
        @Override
        public void run() {

            String detect_cmd = "ps | grep com.lxy.lxyplayer";
            while (PROGRAM_RUN){
                Utils.msDelay(60000);
                InputStream inputStream = null;
                BufferedReader bufferedReader = null;
                try {
                    Process process = Runtime.getRuntime().exec(new String[]{"sh","-c",detect_cmd});
                    inputStream = process.getInputStream();
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    boolean isRunning = false;
                    while ((line = bufferedReader.readLine()) != null){
                        if(line.contains("com.lxy.lxyplayer")){
                            isRunning = true;
                            break;
                        }
                    }

                    if (!isRunning){
                        Intent intent = getPackageManager().getLaunchIntentForPackage("com.lxy.lxyplayer");
                        // A null intent means the package is not installed or has no launcher
                        // entry, so nothing is started.
                        if(intent!=null)
                            startActivity(intent);
                    }

                    // Waits for the shell to exit after its output has been read, so each pass
                    // leaves no running ps child behind.
                    process.waitFor();

                }catch (IOException | InterruptedException e){
                    e.printStackTrace();
                }finally {
                    try {
                        if(bufferedReader != null)
                            bufferedReader.close();
                        if (inputStream != null)
                            inputStream.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * True only when wap0 exists under /sys/class/net as a directory; User_init then manages the
     * hotspot even if it is already on.
     */
    private boolean isDualWifi(){
        boolean result = false;
        File file = new File("/sys/class/net/wap0");
        if (file.exists() && file.isDirectory())
        {
            result = true;
        }
        return result;
    }

    /**
     * Static access for other classes to post EVT_ETHERNET messages. It returns null until
     * onStartCommand has run and again after onDestroy, so callers must check.
     */
    public static Handler getHandler() {
        return eHandler;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
