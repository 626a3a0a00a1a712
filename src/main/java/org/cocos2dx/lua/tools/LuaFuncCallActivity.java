/*
 * Activity base whose onCreate starts the helpers the Lua bridge calls, handing each this
 * activity, and gives the plugin proxy its service version, the WeChat, QQ and share settings read
 * from resources, and the package name.
 */
package org.cocos2dx.lua.tools;

import android.app.Activity;
import android.os.Bundle;

import com.pririfen.base.R;

import org.cocos2dx.lua.plugin.PluginProxy;

/**
 * Base of the game's activity: starts the helpers that Lua calls through the bridge.
 */
public class LuaFuncCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityHelper.init(this);
        DeviceAdapter.init(this);
        HttpUtil.init(this);
        // PluginProxyTest expects these resource values back inside the request bundles, for
        // example the package name as host.
        PluginProxy.init(this, getResources().getInteger(R.integer.plugin_service_version),
                getString(R.string.wx_app_id),
                getString(R.string.wx_mch_id),
                getString(R.string.wx_api_key),
                getString(R.string.qq_app_id),
                getString(R.string.share_webpage_url),
                getString(R.string.share_title),
                getString(R.string.share_summary),
                getPackageName());
    }
}
