/*
 * Lets the game call a separately installed plugin app through a bound AIDL service. On
 * construction it compares the installed plugin's versionCode with the required one. If the plugin
 * is up to date, it binds the service; if the plugin is missing or old, it waits for an install or
 * replace broadcast. Each share or pay call packs a Bundle with a "request" code and passes it to
 * sendRequestToPlugin. That method either calls the binder, defers the request until binding
 * completes, or asks the user to install the APK bundled in assets. Share results come back as a
 * broadcast and are passed to a Lua callback on the GL thread.
 */
package org.cocos2dx.lua.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.cxx.aidl.PluginInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 *
 * 封装对插件的操作, 需要APP调用者传入上下文对象
 *
 */
public class HostPluginConnection {
    private static final String TAG = "HostPluginConnection";

    //插件服务状态
    private static final int PLUGIN_SERVICE_STATE_UNAVAILABLE = 0; //不可用
    private static final int PLUGIN_SERVICE_STATE_OLD = 1; //旧版本
    private static final int PLUGIN_SERVICE_STATE_LATEST = 2; //最新版本

    //插件相关信息
    private static final String PLUGIN_FILE_NAME = "CxxPlugin.apk";
    /**
     * Compared case-insensitively against installed packages, and used as the explicit target
     * package when binding and when matching install broadcasts.
     */
    private static final String PLUGIN_PACKAGE_NAME = "cxx.com.yybrnn";
    /**
     * Intent action the plugin's service must declare; combined with setPackage to form the bind
     * intent.
     */
    private static final String SERVICE_FILTER = "com.cxx.plugin.service";

    /**
     * Null until onServiceConnected and reset to null on disconnect; sendRequestToPlugin checks it
     * to decide between calling now and deferring.
     */
    private PluginInterface mService;
    private Activity context;

    //插件服务的当前状态(包含 不可用, 旧版, 最新版)
    private int pluginServiceState = PLUGIN_SERVICE_STATE_UNAVAILABLE;
    /**
     * Minimum plugin versionCode treated as current; anything lower counts as old.
     */
    private int pluginServiceVersion;

    private PluginServiceConnection connection = new PluginServiceConnection();

    /**
     * Holds one request waiting for the binding; onServiceConnected schedules it and clears the
     * field.
     */
    private TimerTask timerTask;
    private Timer timer = new Timer();

    /**
     * Connects at once, so the activity passed in must already be able to bind services and
     * register receivers.
     */
    public HostPluginConnection(Activity context, int pluginServiceVersion) {
        this.pluginServiceVersion = pluginServiceVersion;
        this.context = context;

        connectToPlugin();
    }

    /**
     * 与插件服务建立连接
     */
    private void connectToPlugin() {
        pluginServiceState = readPluginServiceState();
        // Both missing and outdated plugins take the receiver path, so the state moves to LATEST
        // only after an install or replace broadcast for the plugin package.
        if (pluginServiceState == PLUGIN_SERVICE_STATE_UNAVAILABLE || pluginServiceState == PLUGIN_SERVICE_STATE_OLD) {
            registerPluginInstallReceiver();
        } else if (pluginServiceState == PLUGIN_SERVICE_STATE_LATEST) {
            startPluginService();
        }
    }

    private void alertToInstallPlugin(final int state) {
        // Runs on the UI thread because this can be reached from the Timer thread through a
        // deferred request.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // UNAVAILABLE asks to install; OLD, the only other state that reaches here, asks
                // to update.
                String message = "为了更好地游戏体验，请" + (state == PLUGIN_SERVICE_STATE_UNAVAILABLE ? "安装" : "更新") + "游戏功能插件";
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("提示")
                        .setMessage(message)
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                installPluginApk();
                            }
                        })
                        .setNegativeButton("取消", null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * 绑定插件(另一个app)的后台服务
     */
    private void startPluginService() {
        Intent intent = new Intent(SERVICE_FILTER);
        intent.setPackage(PLUGIN_PACKAGE_NAME);
        // BIND_AUTO_CREATE starts the plugin service if it is not running; the result arrives
        // later in PluginServiceConnection.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Sends request code 2. In timeline mode the title and summary are stored swapped, so
     * shareSummary goes under "title" and shareTitle under "description".
     */
    public void shareWebPageToWX(String appid, String imgPath, String webpage_url,
                                 String shareTitle, String shareSummary,
                                 boolean isShareTimeLine, String hostPackageName) {
        Bundle bundle = new Bundle();
        bundle.putInt("request", 2);
        bundle.putString("app_id", appid);
        bundle.putBoolean("isTimeline", isShareTimeLine);
        bundle.putString("img_path", imgPath);

        bundle.putString("webpageUrl", webpage_url);
        bundle.putString("host", hostPackageName);

        if (!isShareTimeLine) {
            bundle.putString("title", shareTitle);
            bundle.putString("description", shareSummary);
        } else {
            bundle.putString("title", shareSummary);
            bundle.putString("description", shareTitle);
        }

        sendRequestToPlugin(bundle);
    }

    /**
     * Sends request code 1 with the image path and the timeline flag.
     */
    public void shareImgToWX(String appid, String imgPath, boolean isShareTimeLine, String hostPackageName) {
        Bundle bundle = new Bundle();
        bundle.putInt("request", 1);

        bundle.putString("app_id", appid);
        bundle.putBoolean("isTimeline", isShareTimeLine);
        bundle.putString("img_path", imgPath);
        bundle.putString("host", hostPackageName);

        sendRequestToPlugin(bundle);
    }

    /**
     * Sends request code 4; the image is an online URL under "imageUrl", and isQzone picks the
     * target.
     */
    public void shareWebPageToQQ(String appid, String shareTitle,
                                 String webpageUrl, String shareSummary,
                                 String imgOnlineUrl, boolean isQzone, String hostPackageName) {
        Bundle bundle = new Bundle();
        bundle.putString("app_id", appid);
        bundle.putString("title", shareTitle);
        bundle.putString("targetUrl", webpageUrl);
        bundle.putString("summary", shareSummary);
        bundle.putString("imageUrl", imgOnlineUrl);

        bundle.putInt("request", 4);
        bundle.putBoolean("isQzone", isQzone);
        bundle.putString("host", hostPackageName);

        sendRequestToPlugin(bundle);
    }

    /**
     * Sends request code 3; the local path is stored under the same "imageUrl" key used for online
     * URLs.
     */
    public void shareImgToQQ(String appid, String imgLocalPath, boolean isQzone, String hostPackageName) {
        Bundle bundle = new Bundle();
        bundle.putString("app_id", appid);
        bundle.putString("imageUrl", imgLocalPath);

        bundle.putInt("request", 3);
        bundle.putBoolean("isQzone", isQzone);
        bundle.putString("host", hostPackageName);

        sendRequestToPlugin(bundle);
    }

    /**
     * Sends request code 5; totalFee is passed through as a string, already converted by the
     * caller.
     */
    public void payByWX(String appid, String mchId, String apiKey, String notify_url,
                        String body, String attach, String outTradeNo, String totalFee) {
        Bundle bundle = new Bundle();
        bundle.putString("app_id", appid);
        bundle.putString("mch_id", mchId);
        bundle.putString("api_key", apiKey);
        bundle.putString("notify_url", notify_url);

        bundle.putString("body", body);
        bundle.putString("attach", attach);

        bundle.putString("out_trade_no", outTradeNo);
        bundle.putString("total_fee", totalFee);
        bundle.putInt("request", 5);

        sendRequestToPlugin(bundle);
    }

    /**
     * 主动发送请求到插件，调用分享接口
     * @param data data中有 request, 此字段标识 需要调用的插件分享方法
     *             request : 1,分享图片到微信, 2,分享网页到微信
     *             request : 3,分享图片到QQ或者Qzone,4分享网页到QQ或qzone
     *             request : 5支付
     */
    public void sendRequestToPlugin(Bundle data) {
        // Only the LATEST state ever reaches the binder; UNAVAILABLE and OLD both show the install
        // prompt instead of sending.
        switch (pluginServiceState) {
            case PLUGIN_SERVICE_STATE_LATEST:
                if (mService != null) {
                    try {
                        mService.sendRequest(data);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    //此时可能正在与插件进行绑定，未绑定完成，则将此此次请求 封装在TimerTask中，开启等待后处理
                    startPluginService();
                    // The task calls this method again, so if the binder is still null when it
                    // runs, the request is deferred once more. A second call made before binding
                    // completes replaces the stored task.
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            sendRequestToPlugin(data);
                        }
                    };
                }
                break;
            default:
                alertToInstallPlugin(pluginServiceState);
                break;
        }
    }

    /**
     * 获取插件服务的当前可用状态
     * @return 若插件不可用,则返回状态为PLUGIN_SERVICE_STATE_UNAVAILABLE
     */
    private int readPluginServiceState() {
        try {
            // Scans installed packages for the plugin; any exception from the package manager is
            // printed and treated as UNAVAILABLE.
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo packageInfo = packages.get(i);
                if (packageInfo.packageName.equalsIgnoreCase(PLUGIN_PACKAGE_NAME)) {
                    // Example: with a required version of 3, an installed versionCode of 2 gives
                    // OLD, while 3 or 4 gives LATEST.
                    if (packageInfo.versionCode < pluginServiceVersion) {
                        return PLUGIN_SERVICE_STATE_OLD;
                    } else {
                        return PLUGIN_SERVICE_STATE_LATEST;
                    }
                }
            }
            return PLUGIN_SERVICE_STATE_UNAVAILABLE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return PLUGIN_SERVICE_STATE_UNAVAILABLE;
    }

    /**
     * 安装assets中插件服务apk文件
     * @return 是否已启动安装
     */
    private boolean installPluginApk() {
        try {
            // Copies the APK from assets into the app's private files directory, 1024 bytes at a
            // time, so the installer can be pointed at a real file.
            InputStream is = context.getAssets().open(PLUGIN_FILE_NAME);
            File dir = context.getFilesDir();
            File apkFile = new File(dir, PLUGIN_FILE_NAME);
            // openFileOutput writes to getFilesDir()/CxxPlugin.apk, the same path as apkFile, and
            // replaces any earlier copy.
            FileOutputStream fos = context.openFileOutput(PLUGIN_FILE_NAME, Context.MODE_PRIVATE);
            int len;
            byte[] buff = new byte[1024];
            while ((len = is.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
            fos.flush();
            fos.close();
            is.close();
            chmod("644", apkFile.getAbsolutePath());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            //7.0起不能把file://交给其他应用, 改由FileProvider给出content://
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile)
                    : Uri.parse("file://" + apkFile.getAbsolutePath());
            // This MIME type routes the intent to the system package installer.
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // False when any step throws, for example when the asset is missing or no activity handles
        // the intent.
        return false;
    }

    /**
     * 改变文件(夹)权限
     * @param permission 权限
     * @param path 文件(夹)地址
     */
    private void chmod(String permission, String path) {
        try {
            // Runtime.exec starts the command without waiting for it, so the mode may not yet be
            // applied when the caller continues.
            String command = "chmod " + permission + " " + path;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 监听插件的安装广播
     */
    private void registerPluginInstallReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        // Package broadcasts carry a "package:" data URI, so the filter must declare that scheme
        // or it never matches.
        filter.addDataScheme("package");
        PluginStateReceiver receiver = new PluginStateReceiver();
        context.registerReceiver(receiver, filter);
    }

    private class PluginStateReceiver extends BroadcastReceiver {
        /**
         * Length of the "package:" prefix on the broadcast data string.
         */
        private static final int PACKAGE_NAME_START_INDEX = 8;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: the data string "package:cxx.com.yybrnn" becomes "cxx.com.yybrnn" after
            // substring(8), which matches the plugin package. The state is then set to LATEST
            // without checking the version again.
            if ((intent.getAction().equals("android.intent.action.PACKAGE_ADDED")
                    || intent.getAction().equals("android.intent.action.PACKAGE_REPLACED"))
                    && intent.getDataString().substring(PACKAGE_NAME_START_INDEX).equals(PLUGIN_PACKAGE_NAME)) {
                //插件安装后 启动插件的后台服务
                pluginServiceState = PLUGIN_SERVICE_STATE_LATEST;
                startPluginService();
            }
        }
    }

    /**
     * 插件服务回调
     */
    private class PluginServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the raw binder in the AIDL proxy that sendRequestToPlugin calls.
            mService = PluginInterface.Stub.asInterface(service);
            Log.w(TAG,"onServiceConnected");
            if (timerTask != null) {
                // Runs the deferred request 18 ms later on the Timer thread, and clears the field
                // so the request is replayed only once.
                timer.schedule(timerTask, 18);
                timerTask = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            Log.w(TAG,"onServiceDisconnected");
        }
    }

    /**
     * 监听插件返回分享结果
     */
    private static final String SHARE_ACTION = "com.cxx.share";

    /**
     * Static, so the id is shared by every instance; -1 means no callback, and callbackLuaFunc
     * skips ids of 0 or below.
     */
    private static int shareResultCallBackId = -1;
    private ShareResultReceiver shareResultReceiver;
    private class ShareResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SHARE_ACTION)) {
                String type = intent.getStringExtra("type");
                // Passes the broadcast's "type" extra as a string to the most recently registered
                // Lua callback.
                callbackLuaFunc(shareResultCallBackId, type);
            }
        }
    }

    public void registerShareResultReceiver(int callBackID) {
        // The id is updated on each call, even when the receiver is already registered and the
        // method returns early.
        shareResultCallBackId = callBackID;
        //接收器只注册一次, 否则每个分享结果会回调多次
        if (shareResultReceiver != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(SHARE_ACTION);
        shareResultReceiver = new ShareResultReceiver();
        context.registerReceiver(shareResultReceiver, filter);
    }

    private static void callbackLuaFunc(final int funcID, final String msg) {
        // Lua functions are called on the GL thread, so the broadcast thread hands the call over
        // instead of invoking it directly.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (funcID > 0) {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcID, msg);
                }
            }
        });
    }
}
