/*
 * Tests the proxy that forwards Lua share and pay requests to a separate plugin app bound as a
 * service. setUp makes binding the plugin's service action resolve to a PluginBinder that records
 * each request Bundle. By the plugin's installed version the proxy prompts to install it from the
 * app's assets, prompts to update it, or binds and sends each request; a package-added broadcast
 * for the plugin binds it and sends the request that was waiting. Share results come back as a
 * broadcast that calls the last registered Lua function.
 */
package org.cocos2dx.lua.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.util.Collections;
import java.util.List;

import cxx.com.yybrnn.PluginBinder;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.Launch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginProxyTest {
    /**
     * Package name the proxy looks for, used both for the bind intent and for the package-added
     * check.
     */
    private static final String PLUGIN = "cxx.com.yybrnn";

    private Application app;
    private PluginBinder plugin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        plugin = new PluginBinder();
        // Binding is wired before any launch so the proxy's bindService for this action and
        // package reaches the recording binder as the plugin's PluginService.
        Intent service = new Intent("com.cxx.plugin.service").setPackage(PLUGIN);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                service, new ComponentName(PLUGIN, PLUGIN + ".PluginService"), plugin);
    }

    /**
     * Installs a bare package record; only versionCode matters here, where 0 is offered as an
     * update and 1 is bound directly.
     */
    private void installPlugin(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = PLUGIN;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one share request while the plugin is absent or outdated, and checks it showed the
     * expected message and that nothing reached the binder.
     */
    private AlertDialog requestShowsDialog(String message) {
        PluginProxy.shareImgToWX("/sdcard/shot.png", "false");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertTrue(plugin.requests.isEmpty());
        return dialog;
    }

    @Test
    public void withoutPluginConfirmInstallsItFromAssetsAndCancelDoesNothing() throws Exception {
        Activity activity = Launch.launcherActivity();
        File apk = new File(activity.getFilesDir(), "CxxPlugin.apk");

        // Negative button: no activity is started and the asset is not copied out.
        requestShowsDialog("为了更好地游戏体验，请安装游戏功能插件").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(apk.exists());

        // Positive button copies CxxPlugin.apk from assets into filesDir and opens it through the
        // file provider's plugin path.
        requestShowsDialog("为了更好地游戏体验，请安装游戏功能插件").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://com.pririfen.base.fileprovider/plugin/CxxPlugin.apk"), install.getData());
        // The installer can read the content URI only through this grant flag.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The asset's first apk.length() bytes must equal what the provider serves for the install
        // URI.
        byte[] asset = new byte[(int) apk.length()];
        activity.getAssets().open("CxxPlugin.apk").read(asset);
        assertArrayEquals(asset, activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void olderPluginIsOfferedAsAnUpdate() throws Exception {
        // versionCode 0 is below what the proxy accepts, so launch treats the plugin as outdated.
        installPlugin(0);
        Launch.launcherActivity();
        requestShowsDialog("为了更好地游戏体验，请更新游戏功能插件");
    }

    @Test
    public void currentPluginIsBoundAndGetsEachLuaRequest() throws Exception {
        // versionCode 1 is accepted, so launch binds the plugin and each call below is sent at
        // once.
        installPlugin(1);
        Launch.launcherActivity();

        // With isTimeline true the title and description swap places, as checked on sent.get(1).
        PluginProxy.shareWebPageToWX("/sdcard/a.png", "false");
        PluginProxy.shareWebPageToWX("/sdcard/a.png", "true");
        PluginProxy.shareImgToWX("/sdcard/b.png", "true");
        PluginProxy.shareWebPageToQQ("http://img/c.png", "false");
        PluginProxy.shareImgToQQ("/sdcard/d.png", "false");
        PluginProxy.shareImgToQQ("/sdcard/e.png", "true");
        // The amount is given in yuan and sent in fen: 6 becomes 600 and 1.5 becomes 150.
        PluginProxy.on_click_wx("", "6", "order-1", "gold", "player-9", "http://notify");
        PluginProxy.on_click_wx("", "1.5", "order-2", "gold", "player-9", "http://notify");

        List<Bundle> sent = plugin.requests;
        // One Bundle per call in call order; the request codes are 1 image to WeChat, 2 web page
        // to WeChat, 3 image to QQ, 4 QQ web page and also Qzone image, 5 WeChat pay.
        assertEquals(8, sent.size());
        Bundle page = sent.get(0);
        assertEquals(2, page.getInt("request"));
        assertEquals("placeholder-wx-app-id", page.getString("app_id"));
        assertEquals("https://example.com/placeholder-share-page", page.getString("webpageUrl"));
        assertEquals("placeholder share title", page.getString("title"));
        assertEquals("placeholder share summary", page.getString("description"));
        // host is the package name LuaFuncCallActivity passes in.
        assertEquals(app.getPackageName(), page.getString("host"));
        Bundle timeline = sent.get(1);
        assertTrue(timeline.getBoolean("isTimeline"));
        assertEquals("placeholder share summary", timeline.getString("title"));
        assertEquals("placeholder share title", timeline.getString("description"));

        assertEquals(1, sent.get(2).getInt("request"));
        assertEquals("/sdcard/b.png", sent.get(2).getString("img_path"));
        assertEquals(4, sent.get(3).getInt("request"));
        assertEquals("placeholder-qq-app-id", sent.get(3).getString("app_id"));
        assertEquals("http://img/c.png", sent.get(3).getString("imageUrl"));
        assertEquals(3, sent.get(4).getInt("request"));
        assertEquals("/sdcard/d.png", sent.get(4).getString("imageUrl"));
        assertEquals(4, sent.get(5).getInt("request"));
        assertTrue(sent.get(5).getBoolean("isQzone"));
        assertEquals("/sdcard/e.png", sent.get(5).getString("imageUrl"));

        Bundle pay = sent.get(6);
        assertEquals(5, pay.getInt("request"));
        assertEquals("600", pay.getString("total_fee"));
        assertEquals("order-1", pay.getString("out_trade_no"));
        assertEquals("gold", pay.getString("body"));
        assertEquals("player-9", pay.getString("attach"));
        assertEquals("http://notify", pay.getString("notify_url"));
        // Merchant id and API key come from resources, not from the Lua arguments.
        assertEquals("placeholder-wx-mch-id", pay.getString("mch_id"));
        assertEquals("placeholder-wx-api-key", pay.getString("api_key"));
        assertEquals("150", sent.get(7).getString("total_fee"));
    }

    @Test
    public void installingThePluginBindsItAndSendsTheWaitingRequest() throws Exception {
        Launch.launcherActivity();
        // Finds the receiver the proxy registered for ACTION_PACKAGE_ADDED; if several match, the
        // last one is kept.
        ShadowApplication.Wrapper installReceiver = null;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_ADDED)) {
                installReceiver = wrapper;
            }
        }
        int bound = shadowOf(app).getBoundServiceConnections().size();

        // Another package being added must not bind, so the connection count stays the same.
        installReceiver.getBroadcastReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.game")));
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());

        // After the plugin is added, binding waits on the main looper, so the request sent before
        // idling stays queued and the binder has nothing yet.
        installReceiver.getBroadcastReceiver().onReceive(app,
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PLUGIN)));
        PluginProxy.shareImgToWX("/sdcard/shot.png", "false");
        assertTrue(plugin.requests.isEmpty());

        // Idling lets the bind go ahead; delivery then happens off the test thread, so the loop
        // polls up to 100 times 20 ms, about two seconds.
        idle();
        for (int wait = 0; wait < 100 && plugin.requests.isEmpty(); wait++) {
            Thread.sleep(20);
        }
        assertEquals(1, plugin.requests.size());
        assertEquals("/sdcard/shot.png", plugin.requests.get(0).getString("img_path"));
    }

    @Test
    public void shareResultBroadcastCallsTheLuaFunction() throws Exception {
        Launch.launcherActivity();
        // The second registration replaces the first, so only function 8 is called.
        PluginProxy.setShareResultCallback(7);
        PluginProxy.setShareResultCallback(8);
        app.sendBroadcast(new Intent("com.cxx.share").putExtra("type", "success"));
        idle();
        // Bridge calls are recorded as functionId:argument, here the broadcast's type extra.
        assertEquals(Collections.singletonList("8:success"), Cocos2dxLuaJavaBridge.calls);
    }
}
