package com.xiaomi.tools;

/**
 * 小米渠道参数. Placeholders: the channel's own appId and appKey go here.
 */
public class GlobalParam {
    /**
     * Both values reach the game SDK's appInfo and the push registration.
     */
    public static final String APP_ID = "placeholder-mi-app-id";
    public static final String APP_KEY = "placeholder-mi-app-key";
}
