/*
 * Runs PhoneInfo's device queries under Robolectric, setting build fields and system properties
 * through shadows, then checks the baseband string, the JSON device summary and the notch type for
 * each manufacturer.
 */
package org.cocos2dx.lua.tools;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PhoneInfoTest {

    @Test
    public void deviceInfoAndBaseband() throws Exception {
        // Until the baseband property is set, getBaseBand falls back to the text "no message".
        assertEquals("no message", PhoneInfo.getBaseBand());

        ShadowBuild.setModel("M2012K11AC");
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a", "armeabi-v7a"});
        ShadowSystemProperties.override("gsm.version.baseband", "MPSS.HI.2.0");
        assertEquals("MPSS.HI.2.0", PhoneInfo.getBaseBand());

        // getDeviceInfo returns a JSON string: the manufacturer appears under rom, the baseband
        // under basebrand, and the ABIs are joined by commas in the order they were set.
        JSONObject info = new JSONObject(PhoneInfo.getDeviceInfo());
        assertEquals("M2012K11AC", info.getString("model"));
        assertEquals("Xiaomi", info.getString("rom"));
        assertEquals("MPSS.HI.2.0", info.getString("basebrand"));
        assertEquals(35, info.getInt("sdk"));
        assertEquals("arm64-v8a,armeabi-v7a", info.getString("cpu"));
    }

    @Test
    public void notchOnXiaomiIsTheMiuiProperty() {
        ShadowBuild.setManufacturer("Xiaomi");
        // For this manufacturer the notch type comes from a system property: 0 while the property
        // is unset, then the property's value.
        assertEquals(0, PhoneInfo.getDeviceNotchType(RuntimeEnvironment.getApplication()));
        ShadowSystemProperties.override("ro.miui.notch", "1");
        assertEquals(1, PhoneInfo.getDeviceNotchType(RuntimeEnvironment.getApplication()));
        ShadowBuild.setManufacturer("nokia");
        // A manufacturer with no notch check gives -1.
        assertEquals(-1, PhoneInfo.getDeviceNotchType(RuntimeEnvironment.getApplication()));
    }
}
