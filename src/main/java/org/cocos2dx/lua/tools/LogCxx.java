/*
 * Forwards info messages to Android's log only while the private debug flag is true.
 */
package org.cocos2dx.lua.tools;

import android.util.Log;

public class LogCxx {

    private static boolean debug = false;

    public static void i(String tag , String msg) {
        if (debug) {
            Log.i(tag , msg);
        }
    }

}
