package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Xiaomi push SDK, a service that is not rebuilt here: each registration is
 * logged and kept, as "appId/appKey".
 */
public class MiPushClient {
    public static final List<String> registrations = new ArrayList<String>();

    public static void registerPush(Context context, String appID, String appToken) {
        Log.i("MiPushClient", "registerPush appId=" + appID);
        registrations.add(appID + "/" + appToken);
    }
}
