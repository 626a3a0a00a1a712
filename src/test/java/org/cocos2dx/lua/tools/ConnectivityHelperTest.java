/*
 * Tests the connectivity helper that Lua asks for the network class and for signal levels. Each
 * test launches the activity first, which also clears the helper's statics from earlier tests.
 * connect sets or clears the active network with a chosen subtype name; the signal tests start
 * reporting with a Lua function id, read the bridge calls recorded as id:level, then stop and
 * expect that id released exactly once.
 */
package org.cocos2dx.lua.tools;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.Launch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityHelperTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Launch.launcherActivity();
    }

    /**
     * A negative type means no active network, so null is set; the subtype name is written by
     * reflection because the factory takes none, and the helper's answer depends on it.
     */
    private void connect(int type, int subtype, String subtypeName) {
        NetworkInfo info = null;
        if (type >= 0) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        }
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    private int netType(int type, int subtype, String subtypeName) {
        connect(type, subtype, subtypeName);
        return ConnectivityHelper.GetNetType();
    }

    @Test
    public void netTypeByNetworkAndSubtype() {
        assertEquals(5, netType(ConnectivityManager.TYPE_WIFI, 0, ""));
        assertEquals(3, netType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "LTE"));
        assertEquals(2, netType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, "HSPA"));
        assertEquals(1, netType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "EDGE"));
        // Codes are 5 Wi-Fi, 3 LTE, 2 HSPA, 1 EDGE, 0 no network and -1 unknown; NR with subtype
        // name WCDMA gives 2 while NR named NR gives -1, so the name, not only the subtype code,
        // decides the class.
        assertEquals(2, netType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, "WCDMA"));
        assertEquals(-1, netType(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, "NR"));
        assertEquals(0, netType(-1, 0, null));
    }

    @Test
    public void wifiSignalIsReportedByTimerUntilStopped() throws Exception {
        // Wi-Fi with rssi -65 is expected to be reported to function 3 as level 1.
        connect(ConnectivityManager.TYPE_WIFI, 0, "");
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-65);
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // The Wi-Fi level comes from a timer on another thread, hence the polling loop of up to
        // 100 times 20 ms.
        ConnectivityHelper.GetNetSignal(3);
        for (int wait = 0; wait < 100 && Cocos2dxLuaJavaBridge.calls.isEmpty(); wait++) {
            Thread.sleep(20);
        }
        assertEquals(Collections.singletonList("3:1"), Cocos2dxLuaJavaBridge.calls);

        // Stopping twice must still release function 3 only once.
        ConnectivityHelper.StopNetSignalFunc();
        ConnectivityHelper.StopNetSignalFunc();
        assertEquals(Collections.singletonList(3), Cocos2dxLuaJavaBridge.released);
    }

    @Test
    public void mobileSignalIsReportedByListenerUntilStopped() {
        // On a mobile network the helper listens for signal strengths through the telephony
        // manager instead of a timer.
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, "UMTS");
        ConnectivityHelper.GetNetSignal(4);

        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        assertEquals(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, telephony.getEventFlags());
        // GSM rssi -73 is reported as 2; after the network type switches to LTE, an rsrp of -85 is
        // reported as 1, so the level follows the current network type.
        telephony.getListener().onSignalStrengthsChanged(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Arrays.asList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build()))
                .build());
        assertEquals(Collections.singletonList("4:2"), Cocos2dxLuaJavaBridge.calls);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.getListener().onSignalStrengthsChanged(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Arrays.asList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-85).build()))
                .build());
        assertEquals(Arrays.asList("4:2", "4:1"), Cocos2dxLuaJavaBridge.calls);

        // Stopping unregisters the listener, leaving LISTEN_NONE, and releases function 4.
        ConnectivityHelper.StopNetSignalFunc();
        assertEquals(PhoneStateListener.LISTEN_NONE, telephony.getEventFlags());
        assertEquals(Collections.singletonList(4), Cocos2dxLuaJavaBridge.released);
    }

    @Test
    public void withoutNetworkTheSignalFunctionIsReleasedAtOnce() {
        // With no network nothing is reported and the function is released at once.
        connect(-1, 0, null);
        ConnectivityHelper.GetNetSignal(6);
        assertTrue(Cocos2dxLuaJavaBridge.calls.isEmpty());
        assertEquals(Collections.singletonList(6), Cocos2dxLuaJavaBridge.released);
    }
}
