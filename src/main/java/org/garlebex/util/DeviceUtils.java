/*
 * Gathers device identifiers, a user-agent string and a local IP address as strings for reporting.
 * Several getters catch their own exceptions and fall back to "". getIpAddr chooses its source by
 * which network is connected. On mobile data it scans the network interfaces for the first
 * non-loopback address that isIPv4Address accepts. On Wi-Fi it converts the Wi-Fi manager's packed
 * integer with intToIp.
 */
package org.garlebex.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceUtils {
    private static String TAG = "DeviceUtils";

    /**
     * Reads the value through Settings.System. Any exception is logged and yields "".
     */
    public static String getAndroidId(Activity activity) {
        String androidId = "";
        try {
            ContentResolver cr = activity.getContentResolver();
            androidId = Settings.System.getString(cr, Settings.System.ANDROID_ID);
        } catch (Exception e) {
            Log.e(TAG, "getAndroidId -> error: " + e.getMessage());
        }
        return androidId;
    }

    /**
     * An exception, such as a missing permission, is logged and yields "". Otherwise whatever
     * getDeviceId returns is passed back unchanged.
     */
    public static String getImei(Context context) {
        String imei = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        } catch (Exception e) {
            Log.e(TAG, "getImei -> error: " + e.getMessage());
        }
        return imei;
    }

    /**
     * Mobile data wins when both networks report connected. The result is "" when neither is
     * connected, and null when the mobile path finds no IPv4 address.
     */
    public static String getIpAddr(Context context) {
        String ipAddr = "";

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo gprs = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (gprs != null && gprs.isConnected()) {
            ipAddr = getLocalIpAddress();
        } else if (wifi != null && wifi.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            ipAddr = intToIp(wifiManager.getConnectionInfo().getIpAddress());
        }

        return ipAddr;
    }

    /**
     * Returns the first non-loopback address, across all interfaces, whose text passes
     * isIPv4Address, so IPv6 addresses are skipped. Returns null when none is found or enumeration
     * throws.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipAddress = inetAddress.getHostAddress();
                        if (isIPv4Address(ipAddress)) {
                            return ipAddress;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "getLocalIpAddress -> error: " + e.getMessage());
        }
        Log.w(TAG, "getlocalIpByIpv6 -> Notfound local ipaddr");
        return null;
    }

    /**
     * Returns "" when the Wi-Fi service or its connection info is missing, or when an exception
     * occurs.
     */
    public static String getMacAddr(Context context) {
        String macAddr = "";
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = (null == wifi ? null : wifi.getConnectionInfo());
            if (null != info) {
                macAddr = info.getMacAddress();
            }
        } catch (Exception e) {
            Log.e(TAG, "getMacAddr -> error: " + e.getMessage());
        }
        return macAddr;
    }

    public static String getOaid() {
        return "";
    }

    /**
     * Builds a WebView only to read its default user agent. This runs on the caller's thread, and
     * nothing here catches errors.
     */
    public static String getUaInfo(Context context) {
        WebView webView = new WebView(context);
        WebSettings webSetting = webView.getSettings();
        return webSetting.getUserAgentString();
    }

    /**
     * Returns the first address of either family that is neither loopback nor link-local, or null
     * if there is none.
     */
    public static String getlocalIpByIpv6() {
        String result = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        result = inetAddress.getHostAddress();
                        return result;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, "getlocalIpByIpv6 -> error: " + e.getMessage());
        }
        return result;
    }

    public static String intToIp(int ipInt) {
        StringBuilder sb = new StringBuilder();
        sb.append(ipInt & 0xFF).append(".");
        sb.append((ipInt >> 8) & 0xFF).append(".");
        sb.append((ipInt >> 16) & 0xFF).append(".");
        sb.append((ipInt >> 24) & 0xFF);
        return sb.toString();
    }

    private static boolean isIPv4Address(String input) {
        boolean result = false;

        if (input.contains(".") || input.contains(":")) {
            // The trailing-dot test is needed because split drops trailing empty parts, so
            // "1.2.3.4." would otherwise yield four valid parts.
            if (input.contains(".") && !input.endsWith(".")) {
                String[] ipArray = input.split("\\.");
                if (ipArray.length == 4) {
                    for (int i = 0; i < 4; i++) {
                        if (ipArray[i].length() == 0 || ipArray[i].length() > 3) {
                            return false;
                        } else {
                            for (int j = 0; j < ipArray[i].length(); j++) {
                                if (!(ipArray[i].charAt(j) >= 48 && ipArray[i].charAt(j) <= 57)) {
                                    return false;
                                }
                            }
                        }
                        if (Integer.valueOf(ipArray[i]) > 255 || (ipArray[i].length() >= 2 && ipArray[i].startsWith("0"))) {
                            return false;
                        }
                    }
                    result = true;
                } else {
                    result = false;
                }

            } else {
                return false;
            }
        } else {
            return false;
        }

        return result;
    }
}
