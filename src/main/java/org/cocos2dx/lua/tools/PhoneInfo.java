/*
 * Reports device and build details for the host app, using reflection wherever a value is only
 * reachable through APIs outside the public SDK. One method sorts the manufacturer name into cases
 * and runs a different cutout probe for each. Another collects build constants into a JSON string,
 * taking the baseband value from the third method. Each method catches its own exceptions, logs
 * them under one tag and returns a fallback value instead of throwing.
 */
package org.cocos2dx.lua.tools;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONObject;

public class PhoneInfo {

    /**
     * Passed as the feature id to isFeatureSupport in the second manufacturer branch.
     */
    public static final int NOTCH_IN_SCREEN_VOIO    = 0x00000020;
    public static final int ROUNDED_IN_SCREEN_VOIO  = 0x00000008;

    public int width;
    public int height;

    public String imsi;
    public String model;
    public String brand;
    public String device;
    public String mobile;

    /**
     * Returns -1 when no case matches or any lookup throws, because ret is assigned only after the
     * reflective call succeeds. Three branches turn a boolean into 1 or 0. The property branch
     * returns the stored integer unchanged, or 0 when the property is unset.
     */
    public static int getDeviceNotchType(Context context){
        int ret = -1;

        String manufacturer = Build.MANUFACTURER;
        ClassLoader clazzLoader = context.getClassLoader();

        try{
            // Locale.ENGLISH keeps lower-casing the same under locales such as Turkish. A null
            // manufacturer throws here and ends up as -1.
            switch(manufacturer.toLowerCase(Locale.ENGLISH)){
                case "huawei":
                    Class<?>mHwNotchSizeUtil =clazzLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                    Method  mHasNotchInScreen= mHwNotchSizeUtil.getMethod("hasNotchInScreen");
                    ret = (boolean)mHasNotchInScreen.invoke(mHwNotchSizeUtil) ? 1 : 0;
                    break;

                case "vivo":
                    Class<?>mFtFeature = clazzLoader.loadClass("android.util.FtFeature");
                    Method  isFeatureSupport = mFtFeature.getMethod("isFeatureSupport",int.class);

                    ret = (boolean)isFeatureSupport.invoke(mFtFeature,NOTCH_IN_SCREEN_VOIO) ? 1 : 0;
                    break;

                case "xiaomi":
                    Class<?>SystemProperties =clazzLoader.loadClass("android.os.SystemProperties");

                    Method mGetInt = SystemProperties.getMethod("getInt", String.class, int.class);
                    ret = (int)mGetInt.invoke(SystemProperties, "ro.miui.notch", 0);
                    break;
                
                case "oppo":
                    ret = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")? 1 : 0;
                    break;
            }
        }catch (Exception exception){
            Log.e("kibernet_debug", "getDeviceNotchType Exception!" + exception.getLocalizedMessage());
        }

        return ret;
    }

    /**
     * Returns an empty string if any put or the ABI join throws; otherwise it returns the JSON
     * text. The "basebrand" key holds the getBaseBand result.
     */
    public static String getDeviceInfo() {
        String strDeviceInfo = "";
        try {
            JSONObject json = new JSONObject();
            json.put("id", android.os.Build.ID);
            json.put("host", android.os.Build.HOST);
            json.put("brand", android.os.Build.BRAND);
            json.put("model", android.os.Build.MODEL);
            json.put("device", android.os.Build.DEVICE);
            json.put("product", android.os.Build.PRODUCT);
            json.put("display", android.os.Build.DISPLAY);
            json.put("basebrand", PhoneInfo.getBaseBand());
            json.put("rom", android.os.Build.MANUFACTURER);
            json.put("hardware", android.os.Build.HARDWARE);
            json.put("sdk", android.os.Build.VERSION.SDK_INT);
            json.put("release", android.os.Build.VERSION.RELEASE);
            json.put("codename", android.os.Build.VERSION.CODENAME);

            // CPU_ABI names a single ABI; the SUPPORTED_ABIS list is read only from Lollipop on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                json.put("cpu",android.os.Build.CPU_ABI);
            }
            else{
                // Joins with commas and then drops the trailing one, e.g.
                // {"arm64-v8a","armeabi-v7a"} gives "arm64-v8a,armeabi-v7a,", which is trimmed to
                // "arm64-v8a,armeabi-v7a". An empty array makes substring(0,-1) throw, so the
                // whole result becomes empty.
                String abis = "";
                for (String s : Build.SUPPORTED_ABIS) {
                    abis += s + ",";
                }
                json.put("cpu",abis.substring(0,abis.length()-1));
            }
            strDeviceInfo = json.toString();
        } catch (Exception e) {
            Log.e("kibernet_debug", "getDeviceInfo Exception!" + e.getLocalizedMessage());
        }
        return strDeviceInfo;
    }

    public static String getBaseBand() {
        String baseband = "";
        try {
            Class<?> SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            // Calls the static get(key, default), so the receiver passed is null. The result is
            // "no message" when the property is absent, and stays "" when reflection fails.
            baseband = (String) SystemPropertiesClass.getMethod("get", String.class, String.class).invoke(null,
                    "gsm.version.baseband", "no message");
        } catch (Exception e) {
            Log.e("kibernet_debug", "getBaseBand Exception!" + e.getLocalizedMessage());
        }
        return baseband;
    }
}
