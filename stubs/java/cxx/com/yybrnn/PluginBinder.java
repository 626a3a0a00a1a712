package cxx.com.yybrnn;

import android.os.Bundle;
import android.util.Log;

import com.cxx.aidl.PluginInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the plugin app (package cxx.com.yybrnn): the binder of its service
 * com.cxx.plugin.service, which keeps each request it receives instead of sharing or paying.
 */
public class PluginBinder extends PluginInterface.Stub {
    public final List<Bundle> requests = new ArrayList<Bundle>();

    @Override
    public void sendRequest(Bundle data) {
        Log.i("CxxPlugin", "request " + data.getInt("request"));
        requests.add(data);
    }
}
