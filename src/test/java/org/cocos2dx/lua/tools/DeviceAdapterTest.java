/*
 * Tests the device adapter's notch, cutout-mode, screen-width and SDK queries against the launched
 * activity. Notch sizes come from the display cutout in the window insets, which the test plants
 * in the view root; the check for older releases goes by manufacturer and that maker's system
 * feature.
 */
package org.cocos2dx.lua.tools;

import android.app.Activity;
import android.graphics.Insets;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import org.cocos2dx.lua.Launch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdapterTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Launch.launcherActivity();
    }

    @Test
    public void notchFromTheDisplayCutoutInsets() {
        // Without a cutout, a side reads -1 and the notch type is 0.
        assertEquals(-1, DeviceAdapter.getDeviceNotchPixels("top"));
        assertEquals(0, DeviceAdapter.getDeviceNotchType());

        // A cutout whose safe insets are 80 px at the top and 3 px at the bottom; sides without an
        // inset read 0, and an unknown side name reads -1.
        WindowInsets insets = new WindowInsets.Builder()
                .setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 3), null, null, null, null)).build();
        // Set straight on the view root's last insets, which is where the adapter's answer comes
        // from.
        ReflectionHelpers.setField(activity.getWindow().getDecorView().getViewRootImpl(), "mLastWindowInsets", insets);
        assertEquals(80, DeviceAdapter.getDeviceNotchPixels("top"));
        assertEquals(3, DeviceAdapter.getDeviceNotchPixels("bottom"));
        assertEquals(0, DeviceAdapter.getDeviceNotchPixels("left"));
        assertEquals(-1, DeviceAdapter.getDeviceNotchPixels("middle"));
        assertEquals(1, DeviceAdapter.getDeviceNotchType());
    }

    @Test
    public void cutoutModeScreenWidthAndSdk() {
        // The mode number passes through to the window attributes unchanged.
        DeviceAdapter.setCutoutMode(2);
        assertEquals(2, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, DeviceAdapter.getScreenWidthPixels());
        assertEquals(35, DeviceAdapter.get_android_sdk_int_version());
    }

    @Test
    public void notchByMakerBeforeAndroidP() {
        // OPPO without its feature gives 0 and with it 1; a maker the adapter doesn't handle gives
        // -1.
        ShadowBuild.setManufacturer("OPPO");
        assertEquals(0, DeviceAdapter.getDeviceNotchTypeOld());
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertEquals(1, DeviceAdapter.getDeviceNotchTypeOld());
        ShadowBuild.setManufacturer("nokia");
        assertEquals(-1, DeviceAdapter.getDeviceNotchTypeOld());
    }
}
