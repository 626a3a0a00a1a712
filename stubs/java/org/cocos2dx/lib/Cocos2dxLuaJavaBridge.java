package org.cocos2dx.lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Cocos2d-x engine's Lua bridge: there is no Lua VM here, so each call is logged
 * and kept, in order, for a run to see.
 */
public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";

    /** Each call to a Lua function, as "functionId:value". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /** Each Lua function id released. */
    public static final List<Integer> released = Collections.synchronizedList(new ArrayList<Integer>());

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "call Lua function " + luaFunctionId + " with " + value);
        calls.add(luaFunctionId + ":" + value);
        // This stub always returns 0, while the engine's bridge returns what the Lua function
        // returns.
        return 0;
    }

    public static int releaseLuaFunction(int luaFunctionId) {
        Log.i(TAG, "release Lua function " + luaFunctionId);
        released.add(luaFunctionId);
        return 0;
    }
}
