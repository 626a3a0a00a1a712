/*
 * Launches the manifest's launcher activity and checks that it is DefaultPayActivity and that the
 * helpers its base starts work: connectivity reports connected Wi-Fi as 5, the window uses the
 * short-edges cutout mode, and a share request with no plugin installed shows the install prompt
 * instead of being sent.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Context;
import android.view.WindowManager;

import org.cocos2dx.lua.plugin.PluginProxy;
import org.cocos2dx.lua.tools.ConnectivityHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DefaultPayActivityTest {

    @Test
    public void launcherActivityStartsTheHelpersLuaCalls() throws Exception {
        Activity activity = Launch.launcherActivity();
        assertTrue(activity instanceof DefaultPayActivity);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set after launch, and GetNetType must report it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(5, ConnectivityHelper.GetNetType());

        // Cutout mode is set during launch; nothing in this test changes it.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);

        // No plugin package is installed in this test, so the share ends at the dialog.
        PluginProxy.shareImgToWX("/sdcard/shot.png", "false");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("为了更好地游戏体验，请安装游戏功能插件", shadowOf(dialog).getMessage().toString());
    }
}
