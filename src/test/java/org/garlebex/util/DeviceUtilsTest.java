/*
 * Checks DeviceUtils' identity and address readers against Robolectric's shadowed Android
 * services. connect configures the connectivity and Wi-Fi shadows so getIpAddr's choice between
 * the mobile network, Wi-Fi and nothing can be steered. Addresses taken from the host's own
 * interfaces vary by machine, so they are checked only with assertLocalOrNull.
 */
package org.garlebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private Activity activity;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Sets both networks' connected state and gives the Wi-Fi connection a fixed address, so a
     * Wi-Fi result is recognisable.
     */
    private void connect(boolean mobile, boolean wifi) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, mobile));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, wifi));
        shadowOf(wifiManager.getConnectionInfo()).setInetAddress(InetAddress.getByName("192.0.2.254"));
    }

    private static NetworkInfo network(int type, boolean connected) {
        // Connected and disconnected map to matching detailed and coarse states; the middle
        // arguments are the subtype 0 and availability.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** The address is null, or one that this machine holds and that is not loopback. */
    private static void assertLocalOrNull(String ip) throws Exception {
        if (ip != null) {
            InetAddress address = InetAddress.getByName(ip);
            assertFalse(ip, address.isLoopbackAddress());
            // getByInetAddress gives null when no interface on this machine holds the address.
            assertNotNull(ip, NetworkInterface.getByInetAddress(address));
        }
    }

    @Test
    public void deviceIdentityIsWhatAndroidGives() {
        // No ANDROID_ID has been set yet, so the reader returns null, not an empty string.
        assertNull(DeviceUtils.getAndroidId(activity));
        Settings.System.putString(activity.getContentResolver(), Settings.System.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", DeviceUtils.getAndroidId(activity));

        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("356938035643809");
        assertEquals("356938035643809", DeviceUtils.getImei(activity));
        // Without the phone-state permission getImei returns an empty string instead of the device
        // id.
        shadowOf(tm).setReadPhoneStatePermission(false);
        assertEquals("", DeviceUtils.getImei(activity));

        // The MAC is read even with Wi-Fi off, and reading it leaves Wi-Fi off.
        wifiManager.setWifiEnabled(false);
        shadowOf(wifiManager.getConnectionInfo()).setMacAddress("aa:bb:cc:dd:ee:ff");
        assertEquals("aa:bb:cc:dd:ee:ff", DeviceUtils.getMacAddr(activity));
        assertFalse(wifiManager.isWifiEnabled());

        assertEquals("", DeviceUtils.getOaid());
        assertTrue(DeviceUtils.getUaInfo(activity).startsWith("Mozilla/"));
    }

    @Test
    public void ipAddrTakesMobileFirstThenWifiElseEmpty() throws Exception {
        // With both networks up the mobile path wins; its address comes from this machine's
        // interfaces, not the Wi-Fi info, and may be null.
        connect(true, true);
        String mobile = DeviceUtils.getIpAddr(activity);
        assertLocalOrNull(mobile);
        if (mobile != null) {
            // A mobile result is a dotted IPv4 address.
            assertTrue(mobile, mobile.matches("\\d{1,3}(\\.\\d{1,3}){3}"));
        }

        // WifiInfo's int has the first octet in the low byte; intToIp turns it back.
        connect(false, true);
        assertEquals("192.0.2.254", DeviceUtils.getIpAddr(activity));

        // Neither network connected gives an empty string.
        connect(false, false);
        assertEquals("", DeviceUtils.getIpAddr(activity));

        // A Wi-Fi-only device has no mobile NetworkInfo at all.
        connect(false, true);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertEquals("192.0.2.254", DeviceUtils.getIpAddr(activity));
    }

    @Test
    public void localIpByIpv6IsANonLoopbackNonLinkLocalAddress() throws Exception {
        String ip = DeviceUtils.getlocalIpByIpv6();
        assertLocalOrNull(ip);
        // Link-local addresses are skipped as well as loopback.
        if (ip != null) {
            assertFalse(ip, InetAddress.getByName(ip).isLinkLocalAddress());
        }
    }
}
