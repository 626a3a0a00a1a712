package org.cocos2dx.lua;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.plugin.PluginProxy;
import org.cocos2dx.lua.tools.ConnectivityHelper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launches the manifest's launcher activity as the device does. Robolectric keeps the app's
 * statics from one test to the next, so what an earlier launch left in them is cleared first.
 */
public class Launch {

    public static Activity launcherActivity() throws Exception {
        // These fields are looked up by name, so renaming them in PluginProxy or
        // ConnectivityHelper breaks every test that launches. The net type goes back to -2 and the
        // signal function id to -1.
        setStatic(PluginProxy.class, "connection", null);
        setStatic(ConnectivityHelper.class, "NetType", -2);
        setStatic(ConnectivityHelper.class, "WWANListener", null);
        setStatic(ConnectivityHelper.class, "WifiTimer", null);
        setStatic(ConnectivityHelper.class, "SignalListenerFuncID", -1);
        // Otherwise the bridge's call and release records would still hold the previous test's
        // entries.
        Cocos2dxLuaJavaBridge.calls.clear();
        Cocos2dxLuaJavaBridge.released.clear();

        Application app = RuntimeEnvironment.getApplication();
        // A device attaches the manifest's providers when the process starts, Robolectric only at
        // their first use; FileProvider's paths, cached by authority, are renewed when attached.
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            app.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume as a device does. Idling the main looper then runs
        // what they posted.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Sets a static field by reflection, private ones included. The value must fit the field's
     * type, so null into an int field throws.
     */
    public static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
