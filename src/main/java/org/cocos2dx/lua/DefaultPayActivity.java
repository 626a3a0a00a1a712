/*
 * Acts as the payment entry activity. On creation it stores itself in a static field and then
 * passes that activity to the initContext method of each optional pay handler class, looked up by
 * name through reflection. If a handler class or method is absent, the exception is printed and
 * that pay channel stays uninitialized, while the others still run.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;

import java.util.Hashtable;

import org.cocos2dx.lua.tools.LuaFuncCallActivity;
import org.cocos2dx.lua.tools.ParseParamString;

public class DefaultPayActivity extends LuaFuncCallActivity {
    private static Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before the init calls, because each reflective call passes mActivity rather
        // than this.
        mActivity = this;
        initIPay();
        initWxPay();
        initAliPay();
    }

    /**
     * 初始化支付宝sdk
     */
    private void initAliPay() {
        try {
            // Invokes the static method with a null target, and ClassNotFoundException,
            // NoSuchMethodException or any exception thrown inside it lands in the catch.
            Class.forName("org.cocos2d.lua.pay.alipay.AliPayHandler").getDeclaredMethod("initContext", Activity.class).invoke(null, mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化微信支付
     */
    private void initWxPay() {
        try {
            Class.forName("org.cocos2d.lua.pay.wxpay.WXPayHandler").getDeclaredMethod("initContext", Activity.class).invoke(null, mActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null input returns null; otherwise the string is split on ";" by ParseParamString.
     */
    private static Hashtable<String, String> parsePayParam(String payInfo) {
        if (payInfo == null)
            return null;

        return ParseParamString.parse(payInfo, ";");
    }

    private void initIPay() {
    }

    public static void on_click_ipaypay(String payInfo) {
    }

    private static void payForIBei(final String order_id,
                                   String amount,
                                   String uid,
                                   String xiaomi_uid,
                                   String notify_url,
                                   String extra_field) {
    }
}
