/*
 * Sets up the application process with the Xiaomi game center and push SDKs. When the process is
 * created it stores the app id and key in a shared static MiAppInfo, starts the game center SDK,
 * registers for push only in the main process, and routes push SDK log output to logcat.
 * reInitPush lets other code register for push again later with the same credentials.
 */
package com.pririfen.third;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.OnInitProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.tools.GlobalParam;

import java.util.List;

public class XiaoMiApplication extends Application {
    /**
     * Assigned in onCreate, so it is null until the Application object has been created.
     */
    public static MiAppInfo appInfo;

    @Override
    public void onCreate() {
        super.onCreate();

        appInfo = new MiAppInfo();
        appInfo.setAppId(GlobalParam.APP_ID); // 应用的appId
        appInfo.setAppKey(GlobalParam.APP_KEY); // 应用的appKey

        // Both listener callbacks are left empty, so init errors and the splash-end event are not
        // acted on here.
        MiCommplatform.Init(this, appInfo, new OnInitProcessListener() {
            @Override
            public void finishInitProcess(List<String> errorMesList, int finishCode) {
            }

            @Override
            public void onMiSplashEnd() {
            }
        });

        // 只在主进程中注册push服务
        if (shouldInit()) {
            // Uses the same id and key as appInfo; reInitPush below repeats this call from any
            // context.
            MiPushClient.registerPush(this, GlobalParam.APP_ID, GlobalParam.APP_KEY);
        }

        Logger.setLogger(this, new LoggerInterface() {
            @Override
            public void setTag(String tag) {
            }

            @Override
            public void log(String content, Throwable t) {
                // Both log overloads share the "cxx" tag, but a message that carries a Throwable
                // is logged at info level and a plain message at debug level.
                Log.i("cxx", content, t);
            }

            @Override
            public void log(String content) {
                Log.d("cxx", content);
            }
        });
    }

    /**
     * 判断当前进程是否为主进程
     */
    private boolean shouldInit() {
        // Walks the running processes and returns true only when one entry has both this process's
        // pid and a name equal to the package name, which is the main process name. In any other
        // process of the app, or if no entry matches, the result is false.
        ActivityManager am = ((ActivityManager)getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 重新注册小米push服务
     */
    public static void reInitPush(Context context) {
        // Uses the application context so the caller's context, such as an Activity, is not held
        // by the push SDK.
        MiPushClient.registerPush(context.getApplicationContext(), GlobalParam.APP_ID, GlobalParam.APP_KEY);
    }
}
