/*
 * Exposes static entry points that hold the share and pay settings given once to init and forward
 * each call to a single HostPluginConnection. Every forwarding method dereferences connection, so
 * init must run first, and only the first init call takes effect. Flags arrive as strings and are
 * read with Boolean.parseBoolean, so only "true", in any letter case, counts as true.
 */
package org.cocos2dx.lua.plugin;

import android.app.Activity;
import android.util.Log;

import java.math.BigDecimal;

public class PluginProxy {
    private static HostPluginConnection connection;

    private static String wx_app_id;
    private static String wx_mch_id;
    private static String wx_api_key;
    private static String qq_app_id;

    private static String shareTitle;
    private static String shareSummary;
    private static String webpage_url;
    public static String hostPackageName;

    public static void init(Activity context, int pluginServiceVersion,
                            String wxAppId,
                            String mch_id,
                            String secretKey,

                            String qqAppId,

                            String webPageUrl,
                            String shareTitle,
                            String shareSummary,

                            String packageName) {
        // Later calls are ignored entirely, including their new ids, keys and texts, once a
        // connection exists.
        if (PluginProxy.connection == null) {
            PluginProxy.connection = new HostPluginConnection(context, pluginServiceVersion);

            wx_app_id = wxAppId;
            wx_mch_id = mch_id;
            wx_api_key = secretKey;

            qq_app_id = qqAppId;
            webpage_url = webPageUrl;

            PluginProxy.shareTitle = shareTitle;
            PluginProxy.shareSummary = shareSummary;

            hostPackageName = packageName;
        }
    }

    public static void setShareResultCallback(int callBackID) {
        connection.registerShareResultReceiver(callBackID);
    }

    public static void shareWebPageToWX(String imgPath, String isShareTimeLine) {
        connection.shareWebPageToWX(wx_app_id, imgPath, webpage_url, shareTitle, shareSummary, Boolean.parseBoolean(isShareTimeLine), hostPackageName);
    }

    public static void shareImgToWX(String imgPath, String isShareTimeLine) {
        connection.shareImgToWX(wx_app_id, imgPath, Boolean.parseBoolean(isShareTimeLine), hostPackageName);
    }

    public static void shareWebPageToQQ(String imgUrl, String isShareQzone) {
        connection.shareWebPageToQQ(qq_app_id, shareTitle, webpage_url, shareSummary, imgUrl, Boolean.parseBoolean(isShareQzone), hostPackageName);
    }

    public static void shareImgToQQ(String imgPath, String isShareQzone) {
        // A Qzone share is sent as a web page share with imgPath as its image; only plain QQ uses
        // the image-only request.
        boolean isQzone = Boolean.parseBoolean(isShareQzone);
        if (isQzone) {
            connection.shareWebPageToQQ(qq_app_id, shareTitle, webpage_url, shareSummary, imgPath, isQzone, hostPackageName);
        } else {
            connection.shareImgToQQ(qq_app_id, imgPath, isQzone, hostPackageName);
        }
    }

    /**
     * The first argument is ignored, and the rest are reordered to match payByWX.
     */
    public static void on_click_wx(String ignore,
                                   String amount,
                                   String order_id,
                                   String body,
                                   String attach,
                                   String url) {

        payByWX(attach, body, order_id, amount, url);
        Log.i("WXPayWrapper", amount);
    }

    /**
     * @param amount   金额(元), 乘以100后传给插件
     * @param order_id 订单ID
     * @param notify_url    支付结果通知地址
     */
    private static void payByWX(String attach, String body,
                                String order_id,
                                String amount,
                                String notify_url) {
        // Converts yuan to the integer fen string the plugin expects. For example, "12.34" becomes
        // 1234 and "5" becomes 500, while "12.345" makes intValueExact throw ArithmeticException,
        // and a non-numeric amount makes the BigDecimal constructor throw NumberFormatException.
        connection.payByWX(wx_app_id, wx_mch_id, wx_api_key, notify_url, body, attach, order_id, String.valueOf(new BigDecimal(amount).movePointRight(2).intValueExact()));
    }
}
