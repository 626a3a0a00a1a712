package com.xiaomi.gamecenter.sdk;

import android.content.Context;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;

/**
 * Stand-in for the Xiaomi game SDK, a sign-in and billing service that is not rebuilt here: Init
 * logs and keeps what it is handed; it never calls the listener back.
 */
public class MiCommplatform {
    public static MiAppInfo appInfo;
    public static OnInitProcessListener listener;

    public static void Init(Context context, MiAppInfo appInfo, OnInitProcessListener listener) {
        Log.i("MiCommplatform", "Init appId=" + appInfo.getAppId());
        MiCommplatform.appInfo = appInfo;
        MiCommplatform.listener = listener;
    }
}
