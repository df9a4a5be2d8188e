package com.ad.linsn.linsnandroidserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.router.RouterManager;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import box.BoxWifiManager;
import box.CardBridge;
import box.DhcpHelper;
import box.TelephonyProvider;

/**
 * The host's part, used by the start command and by every test: registers the box's stand-ins as
 * system services, starts the box's daemons, delivers BOOT_COMPLETED and starts the service that
 * the boot receiver asked for. The system property box.peer names the directly connected peer
 * that the DHCP helper reports. As on the box, the connectivity service holds the wired network
 * while the port is enabled, and the clock runs with real time.
 */
public class BoxHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public EthernetManager ethernet;
    public BoxWifiManager wifi;
    public RouterManager router;
    public CardBridge bridge;
    private DhcpHelper dhcp;
    public ServiceController<MainActivity> service;
    public Intent started;
    private long clock = System.currentTimeMillis();

    public BoxHost() {
        ethernet = new EthernetManager(app, null);
        wifi = new BoxWifiManager(app, androidAP());
        router = new RouterManager(androidAP());
        ShadowApplication shadow = shadowOf(app);
        shadow.setSystemService(Context.ETHERNET_SERVICE, ethernet);
        shadow.setSystemService(Context.WIFI_SERVICE, wifi);
        shadow.setSystemService("router", router);
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        wiredNetwork(true);
        // heard at once, on the sender's thread, so that the next command already sees it
        Handler atOnce = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptimeMillis) {
                dispatchMessage(message);
                return true;
            }
        };
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wiredNetwork(intent.getIntExtra("ethernet_state", 0) != 0);
            }
        }, new IntentFilter("android.net.ethernet.ETHERNET_STATE_CHANGED"), null, atOnce);
    }

    // The connectivity service's available, connected TYPE_ETHERNET network, there or not
    private void wiredNetwork(boolean there) {
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        Network network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_ETHERNET);
        if (there)
            connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        else
            connectivity.removeNetwork(network);
    }

    // Android's own hotspot name
    private static WifiConfiguration androidAP() {
        WifiConfiguration ap = new WifiConfiguration();
        ap.SSID = "AndroidAP";
        return ap;
    }

    // The player package, with its launcher activity
    public void installPlayer(String versionName) {
        PackageInfo player = new PackageInfo();
        player.packageName = "com.lxy.lxyplayer";
        player.versionName = versionName;
        ComponentName main = new ComponentName(player.packageName, player.packageName + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(player);
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, launcher);
    }

    public BoxHost boot() throws IOException {
        bridge = new CardBridge(11520);
        bridge.start();
        dhcp = new DhcpHelper(12596, System.getProperty("box.peer"));
        dhcp.start();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        serve(0);
        started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(MainActivity.class, started).create().startCommand(0, 1);
        return this;
    }

    // The host's work while the service runs: its main looper, on a clock that runs with real
    // time, and the package manager's deletes
    public void serve(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            shadowOf(app.getPackageManager()).doPendingUninstallCallbacks();
            Utils.msDelay(millis > 0 ? 20 : 0);
        } while (System.currentTimeMillis() < end);
    }

    public void stop() throws IOException {
        if (client != null)
            client.close();
        if (service != null)
            service.destroy();
        if (bridge != null)
            bridge.close();
        if (dhcp != null)
            dhcp.close();
    }

    // Waits, serving, up to millis for the condition
    public boolean await(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            serve(50);
        }
        return true;
    }

    /** A PC tool's session on port 9985, served by the host while it waits for each answer. */
    public class Client implements AutoCloseable {
        private final Socket socket = new Socket("127.0.0.1", 9985);
        private final OutputStream out = socket.getOutputStream();
        private final InputStream in = socket.getInputStream();

        public Client() throws IOException {
            socket.setSoTimeout(20);
        }

        public String ask(String command) throws IOException {
            return ask(command.getBytes("GB2312"));
        }

        // the box's main looper and clock catch up first, as they would have on the box
        public String ask(byte[] command) throws IOException {
            serve(0);
            out.write(command);
            return answer();
        }

        // The answer, in the box's default charset, or null when the service closed the session or said nothing for 30 s
        public String answer() throws IOException {
            byte[] buffer = new byte[4096];
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                try {
                    int n = in.read(buffer);
                    return n < 0 ? null : new String(buffer, 0, n, "UTF-8");
                } catch (SocketTimeoutException e) {
                    serve(0);
                }
            }
            return null;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    public Client client;

    // Boots and opens a session
    public BoxHost start() throws IOException {
        boot();
        return connect();
    }

    public BoxHost connect() throws IOException {
        client = new Client();
        if (!"ok".equals(client.ask("hello")))
            throw new IOException("no ok from the service");
        return this;
    }

    public String ask(String command) throws IOException {
        return client.ask(command);
    }
}
