/*
 * Reads and changes the eth0 configuration through EthernetManager and answers text commands.
 * setOrder takes the first character: "o" and "c" turn the interface on or off,
 * "s{ip+mask+gateway[+dns]}" sets a static address and clears the "auto" preference, and "d" sets
 * "auto" and switches to DHCP if the mode is static. analysisStrAndSetIP splits the '+' fields,
 * and setStaticIp validates them with checkIP, turns the mask into a prefix with getPrefixLength,
 * stores the configuration and reads back mode and address to decide success. getEthernetInfo
 * builds a status line, and EthernetConnectDirectly calls get_IP, getIPMode and
 * analysisStrAndSetIP directly.
 */
package com.ad.linsn.linsnandroidserver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.EthernetManager;
import android.net.IpConfiguration;
import android.net.LinkAddress;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.StaticIpConfiguration;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class EthernetMa {

    private EthernetManager ethernetManager;
    private Context mContext;

    public EthernetMa(Context context, EthernetManager em) {
        mContext = context;
        ethernetManager = em;
    }

    /**
     * An empty command makes substring(0, 1) throw StringIndexOutOfBoundsException.
     */
    public String setOrder(String string) {

        String order = string.substring(0, 1);
        switch (order) {
            case "o":
                if (setEthernetEnable(true))
                    return "ok";
                else
                    return "error";

            case "c":
                if (setEthernetEnable(false))
                    return "ok";
                else
                    return "error";
            case "s":
                int start = string.indexOf("{");
                int end = string.indexOf("}");
                if (start < 0 || end < 0)
                    return "error command";

                // The preference is cleared before parsing, so "auto" stays off even when the
                // address is rejected.
                mContext.getSharedPreferences("EthernetDirect", Context.MODE_PRIVATE).edit()
                        .putBoolean("auto", false).apply();
                if (analysisStrAndSetIP(string.substring(start + 1, end))) {
                    return "ok";
                }
                return "error";
            case "d":
                mContext.getSharedPreferences("EthernetDirect", Context.MODE_PRIVATE).edit()
                        .putBoolean("auto", true).apply();
                // When the mode is already DHCP (or anything other than STATIC), "ok" is returned
                // without touching the configuration.
                IpConfiguration.IpAssignment ipMode = getIPMode();
                if (ipMode.equals(IpConfiguration.IpAssignment.STATIC)) {
                    if (setDHCP()) {
                        return "ok";
                    }
                    return "error";
                }
                return "ok";
            default:
                return "error commad";
        }
    }

    // 获取以太网所有详细信息
    public String getEthernetInfo() {

        String mode = "";

        if (getIPMode().equals(IpConfiguration.IpAssignment.DHCP)) {
            mode = "DHCP";
        } else if (getIPMode().equals(IpConfiguration.IpAssignment.STATIC)) {
            mode = "static";
        } else {
            mode = "error";
        }

        boolean isEnable = isEthernetEnable();
        String enable = "c";
        if (isEnable)
            enable = "o";

        String ipaddress = get_IP();

        String serial = getCpuSerial();
        if (serial == null)
            serial = "00000000";

        return enable + "+" + mode + "+" + serial + "+" + ipaddress;
    }


    /**
     * Takes the text two characters after the first ':' on the first line starting with "Serial",
     * skipping the colon and one space; null when no such line exists or the file cannot be read.
     */
    private String getCpuSerial() {
        String serial_number = null;

        BufferedReader re = null;
        try {
            String line = "";

            re = new BufferedReader(new FileReader("/proc/cpuinfo"));

            while ((line = re.readLine()) != null) {
                if (line.startsWith("Serial")) {
                    Log.e("ethernetMa", "get serial is " + line);
                    int index = line.indexOf(":");
                    if (index > 0) {
                        serial_number = line.substring(index + 2);
                        break;
                    }
                }
            }

        } catch (IOException e) {
            // fall through and return whatever was read so far
        } finally {
            if (re != null) {
                try {
                    re.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return serial_number;
    }

    //获取mac地址
    private String GetMacAddr() {

        int length = 20;
        byte[] macByte = new byte[length];

        File macFile = new File("/sys/class/net/eth0/address");

        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(macFile);
            inputStream.read(macByte, 0, length);
        } catch (IOException e) {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            e.printStackTrace();
        }

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return new String(macByte).substring(0, 17);
    }

    //获取ip地址
    public String get_IP() {

        String get_ip = null;

        try {
            Enumeration<NetworkInterface> enumerationNi =
                    NetworkInterface.getNetworkInterfaces();

            while (enumerationNi.hasMoreElements()) {
                NetworkInterface networkInterface = enumerationNi.nextElement();

                if (!networkInterface.getName().equals("eth0"))
                    continue;

                Enumeration<InetAddress> enumIpAddr = networkInterface
                        .getInetAddresses();

                while (enumIpAddr.hasMoreElements()) {
                    InetAddress mInetAddress = enumIpAddr.nextElement();
                    if (!(mInetAddress instanceof Inet6Address)) {
                        if (!mInetAddress.getHostAddress().equals("127.0.0.1")) {
                            get_ip = mInetAddress.getHostAddress();
                            break;
                        }

                    }

                }

            }
        } catch (SocketException e) {
            Log.i("Ether", "SocketException");
            e.printStackTrace();
        }

        return get_ip;
    }


    // 判断是否插上网线
    private boolean isEthernetEnable() {

        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null)
            return false;

        Network[] networks = cm.getAllNetworks();
        NetworkInfo activeNetwork = null;
        for (Network networkInfo : networks) {
            activeNetwork = cm.getNetworkInfo(networkInfo); //获取ConnectivityManager的网络信息
            if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET)
                break;
            activeNetwork = null;
        }

        if (activeNetwork == null)
            return false;

        return activeNetwork.isAvailable();

    }

    // 关闭或打开有线网卡
    private synchronized boolean setEthernetEnable(boolean enable) {

        if (enable) {
            if (ethernetManager.getEthernetIfaceState() == 0) {
                return ethernetManager.setEthernetEnabled(true);
            }
        } else {
            if (ethernetManager.getEthernetIfaceState() != 0) {
                return ethernetManager.setEthernetEnabled(false);
            }
        }

        return true;
    }

    // 设置静态地址
    private boolean setStaticIp(String ipAddress, String netMask, String gateWay, String dns) {

        if (!checkIP(ipAddress) || !checkIP(gateWay) || !checkIP(dns)) {
            return false;
        }

        InetAddress address = null;
        InetAddress gateway = null;
        InetAddress dnserver = null;

        try {
            // checkIP has already limited these to dotted digits, so getByName parses the literal
            // instead of resolving a host name.
            address = InetAddress.getByName(ipAddress);
            gateway = InetAddress.getByName(gateWay);
            dnserver = InetAddress.getByName(dns);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        if (gateway == null || dnserver == null || address == null)
            return false;

        int prefixLength = getPrefixLength(netMask);

        LinkAddress link = new LinkAddress(address, prefixLength);
        StaticIpConfiguration ipconfig = new StaticIpConfiguration();
        ipconfig.ipAddress = link;
        ipconfig.gateway = gateway;
        ipconfig.dnsServers.add(dnserver);

        IpConfiguration config = new IpConfiguration(IpConfiguration.IpAssignment.STATIC,
                IpConfiguration.ProxySettings.NONE, ipconfig, null);
        ethernetManager.setConfiguration(config);

        IpConfiguration.IpAssignment mode = getIPMode();
        String IP = get_IP();

        if (IP == null)
            return false;
        if (mode != IpConfiguration.IpAssignment.STATIC)
            return false;
        if (!IP.equals(ipAddress)) {
            return false;
        }

        return true;
    }

    // Counts the set bits of a dotted netmask; falls back to 24 or 32 on odd input
    private int getPrefixLength(String netMask) {
        if (netMask == null)
            return 24;

        int count = 0;
        for (int i = 0; i < netMask.length(); i++) {
            if (netMask.charAt(i) == '.') {
                count++;
            }
        }

        // Without exactly three dots and numbers between them, e.g. "24", "255.255.255" or
        // "255.255..0", the result is 24.
        if (count != 3 || !netMask.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"))
            return 24;

        int pre = 0;
        int start = 0;
        int end = 0;

        end = netMask.indexOf(".");
        pre += getNum(Integer.parseInt(netMask.substring(start, end)));

        start = end + 1;
        end = netMask.indexOf(".", start);
        pre += getNum(Integer.parseInt(netMask.substring(start, end)));

        start = end + 1;
        end = netMask.lastIndexOf(".");
        pre += getNum(Integer.parseInt(netMask.substring(start, end)));

        pre += getNum(Integer.parseInt(netMask.substring(end + 1, netMask.length())));

        if (pre >= 32 || pre <= 0) {
            pre = 32;
        }

        return pre;
    }

    /**
     * Returns 0 for values outside 1..255, so an octet like 300 adds nothing; 255 gives 8 and 240
     * ("11110000") gives 4.
     */
    private int getNum(int value) {
        int count = 0;
        if (value <= 0 || value > 255)
            return count;

        String value_ = Integer.toBinaryString(value);

        for (int i = 0; i < value_.length(); i++) {
            if (value_.charAt(i) == '1') {
                count++;
            }
        }

        return count;
    }

    /**
     * Needs 7..15 characters, exactly three dots and each octet a number at most 255.
     */
    private boolean checkIP(String ipAddress) {
        if (ipAddress == null) {
            return false;
        }

        if (ipAddress.length() > 15 || ipAddress.length() < 7) {
            return false;
        }

        int count = 0;
        for (int i = 0; i < ipAddress.length(); i++) {
            if (ipAddress.charAt(i) == '.') {
                count++;
            }
        }

        if (count != 3 || !ipAddress.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
            return false;
        }

        int start = 0;
        int num = Integer.valueOf(
                ipAddress.substring(start, ipAddress.indexOf(".")));

        if (num > 255) {
            return false;
        }

        start = ipAddress.indexOf(".") + 1;
        ipAddress = ipAddress.substring(start);

        num = Integer.valueOf(
                ipAddress.substring(0, ipAddress.indexOf(".")));
        if (num > 255) {
            return false;
        }

        start = ipAddress.indexOf(".") + 1;
        ipAddress = ipAddress.substring(start);
        num = Integer.valueOf(
                ipAddress.substring(0, ipAddress.indexOf(".")));
        if (num > 255) {
            return false;
        }

        start = ipAddress.indexOf(".") + 1;
        ipAddress = ipAddress.substring(start);
        num = Integer.valueOf(ipAddress);
        if (num > 255) {
            return false;
        }

        return true;
    }

    // 设置 dhcp
    public synchronized boolean setDHCP() {

        IpConfiguration config = new IpConfiguration(IpConfiguration.IpAssignment.DHCP,
                IpConfiguration.ProxySettings.NONE, null, null);
        ethernetManager.setConfiguration(config);
        return getIPMode() == IpConfiguration.IpAssignment.DHCP;
    }

    // 获取工作模式
    public IpConfiguration.IpAssignment getIPMode() {

        IpConfiguration config = ethernetManager.getConfiguration();
        return config.getIpAssignment();
    }

    // 设置静态网络
    public synchronized boolean analysisStrAndSetIP(String value) {
        if (value == null)
            return false;

        int count = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '+') {
                count++;
            }
        }

        if (count < 2)
            return false;

        int start = 0; // 开始位置
        int end = 0;   // 结束位置

        end = value.indexOf("+");
        String IpAddress = value.substring(start, end);

        start = end + 1;
        end = value.indexOf("+", start);
        String netMask = value.substring(start, end);

        start = end + 1;
        String gateWay = "";
        String dns = "";

        if (count == 3) {
            end = value.lastIndexOf("+");
            if (end <= 0 || end == start - 1)
                return false;
            gateWay = value.substring(start, end);
            start = end + 1;
            dns = value.substring(start);
        } else {
            gateWay = value.substring(start);
            dns = "8.8.8.8";
        }

        return setStaticIp(IpAddress, netMask, gateWay, dns);
    }
}
