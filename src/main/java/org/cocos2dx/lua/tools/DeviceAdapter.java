/*
 * Detects display cutouts (notches) and screen size, and lets callers set the window's cutout
 * layout mode. init stores the Activity that the other methods read and, on Android 9 and later,
 * applies cutout mode 1 at once. getDeviceNotchType returns 1 for a notch, 0 for none and -1 when
 * detection fails. On Android 9 and later it measures the four safe insets; before that it queries
 * vendor-specific system APIs chosen by manufacturer. Most lookups go through reflection, and
 * failures are logged and turned into -1 rather than thrown.
 */
package org.cocos2dx.lua.tools;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceAdapter {
	
	/**
	 * Set by init. The notch and screen-size queries return -1 while it is null.
	 */
	private static Activity activity = null;
	/**
	 * API level 28, the first level with the platform cutout API.
	 */
	private static int ANDROID_P = Build.VERSION_CODES.P;

	//Vivo
	public  static final int NOTCH_IN_SCREEN_VOIO = 0x00000020;

	public  static final int ROUNDED_IN_SCREEN_VOIO = 0x00000008;

	
    public static void init(Activity activity)
    {
        DeviceAdapter.activity = activity;
        if (Build.VERSION.SDK_INT >= ANDROID_P)
        {
        	setCutoutMode(1);
        }
    }
	
	public static int get_android_sdk_int_version(){
		return Build.VERSION.SDK_INT;
	}
	
	/** 设置异形屏模式 */
    public static void setCutoutMode(int mode)
    {
        // Below API 28 the call has no effect.
        if (Build.VERSION.SDK_INT >= ANDROID_P) {setCutoutModeSdk28(mode);}
    }
    
    @TargetApi(Build.VERSION_CODES.P)
    protected static void setCutoutModeSdk28(int mode)
    {
        if (Build.VERSION.SDK_INT < ANDROID_P) return;

        try
        {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            if (null == lp) { Log.i("org.cocos2dx.lua.tools.DeviceAdapter", "lp==null"); return;}

            // The layoutInDisplayCutoutMode field is written through reflection. getField throws
            // NoSuchFieldException rather than returning null, and the catch below logs it.
            Field field = lp.getClass().getField("layoutInDisplayCutoutMode");
            if (null == field) { Log.i("org.cocos2dx.lua.tools.DeviceAdapter", "layoutInDisplayCutoutModeField == null"); return;}

            field.setInt(lp, mode);
            // The modified attributes only take effect once they are passed back through
            // setAttributes.
            activity.getWindow().setAttributes(lp);
        }
        catch (Exception e)
        {
            Log.e("DeviceAdapter", e.toString());
            e.printStackTrace();
        }
    }
    
    

    public static int getDeviceNotchType()
    {
        if (Build.VERSION.SDK_INT < ANDROID_P) return getDeviceNotchTypeOld();

        return getDeviceNotchTypeSdk28();
    }
    
    /**
     * Pre-Android 9 detection. Each manufacturer branch sets ret to 1 or 0, except Xiaomi, which
     * returns the raw property value; a failing lookup leaves ret at -1.
     */
    protected static int getDeviceNotchTypeOld()
    { 
        int ret = -1; // 表示检测失败

        if (null == activity) return ret;

        String manufacturer = Build.MANUFACTURER;

        ClassLoader cl = activity.getClassLoader();

        // The do/while(false) runs exactly once; its break statements leave only the switch.
        do {
            try
            {
                // Locale.ENGLISH keeps the lowercase mapping independent of the device language,
                // so "Samsung" matches "samsung".
                switch (manufacturer.toLowerCase(Locale.ENGLISH))
                {
                    case "samsung":
                        try
                        {//判断是否刘海屏
                            Resources resource = activity.getResources();
                            // A non-empty config_mainBuiltInDisplayCutout framework string means a
                            // cutout is configured. A missing resource id leaves cutOuts null and
                            // gives 0, and an exception here is logged and leaves ret at -1.
                            int resourceId = resource.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
                            String cutOuts = null;
                            if (resourceId > 0) cutOuts = resource.getString(resourceId);
                            ret = (cutOuts != null && !TextUtils.isEmpty(cutOuts)) ? 1 : 0;
                        }
                        catch (Exception e)
                        {
                            Log.w("org.cocos2dx.lua.tools.DeviceAdapter", "Can not update hasDisplayCutout. " + e.toString());
                        }
                        break;
                    case "huawei":
                        {
                            Class HwNotchSizeUtilClass = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                            Method method = HwNotchSizeUtilClass.getMethod("hasNotchInScreen");
                            ret = ((Boolean)method.invoke(HwNotchSizeUtilClass)) ? 1 : 0;
                        }
                        break;
                    case "xiaomi":
                        {
                            Class SystemProperties = cl.loadClass("android.os.SystemProperties");
                            Method getInt = SystemProperties.getMethod("getInt", String.class, int.class);
                            // Reads the ro.miui.notch system property with a default of 0, so a
                            // device without it reports 0.
                            ret = (int)getInt.invoke(SystemProperties, "ro.miui.notch", 0);
                        }
                        break;
                    case "oppo":
                        ret = activity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism") ? 1 : 0;
                        break;
                    case "vivo":
                        Class FtFeature = cl.loadClass("android.util.FtFeature");
                        Method method = FtFeature.getMethod("isFeatureSupport", int.class);
                        // Queries FtFeature with the NOTCH_IN_SCREEN_VOIO flag.
                        ret = ((Boolean)method.invoke(FtFeature, NOTCH_IN_SCREEN_VOIO)) ? 1 : 0;
                        break;
                    // These manufacturers, like any not listed, leave ret at -1.
                    case "360":
                    case "meizu":
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e){
                Log.e("org.cocos2dx.lua.tools.DeviceAdapter", "getDeviceNotchType Exception!" + e.getLocalizedMessage());
            }
        }while(false);

        return ret;
    }

    @TargetApi(Build.VERSION_CODES.P)
    public static int getDeviceNotchTypeSdk28()
    {
        if (null == activity) return -1;
        if (Build.VERSION.SDK_INT < ANDROID_P) return -1;

        try
        {
            int left = getDeviceNotchPixels("left");
            int right = getDeviceNotchPixels("right");
            int top = getDeviceNotchPixels("top");
            int bottom = getDeviceNotchPixels("bottom");

            // Any safe inset above 5 px counts as a notch; for example, top 80 gives 1. Without a
            // cutout every inset call returns -1, which also passes the test, so the result is 0.
            return left <= 5 && right <= 5 && top <= 5 && bottom <= 5 ? 0 : 1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Returns the safe inset in pixels for "left", "right", "top" or "bottom", or -1 for any other
     * string or on failure.
     */
    public static int getDeviceNotchPixels(String position)
    {
        if (null == activity) return -1;
        if (Build.VERSION.SDK_INT < ANDROID_P) return -1;

        Object displayCutout = null;
        try
        {
            View decorView = activity.getWindow().getDecorView();
            if (null == decorView) return -1;

            Method getRootWindowInsets = decorView.getClass().getMethod("getRootWindowInsets");
            if (null == getRootWindowInsets) return -1;

            WindowInsets rootWindowInsets = (WindowInsets) getRootWindowInsets.invoke(decorView);
            // Root insets are null until the decor view is attached to a window, which gives -1.
            if (null == rootWindowInsets) return -1;

            // getDisplayCutout returns null when the display has no cutout. The getClass call
            // below then throws, the catch absorbs it, and -1 results.
            displayCutout = rootWindowInsets.getClass().getMethod("getDisplayCutout").invoke(rootWindowInsets);

            Class cutoutClass = displayCutout.getClass();
            if ("left".equals(position)) return (Integer) cutoutClass.getMethod("getSafeInsetLeft").invoke(displayCutout);
            if ("right".equals(position)) return (Integer) cutoutClass.getMethod("getSafeInsetRight").invoke(displayCutout);
            if ("top".equals(position)) return (Integer) cutoutClass.getMethod("getSafeInsetTop").invoke(displayCutout);
            if ("bottom".equals(position)) return (Integer) cutoutClass.getMethod("getSafeInsetBottom").invoke(displayCutout);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Both size getters read the Activity's display metrics in pixels, and return -1 if that
     * throws, for example before init.
     */
    private static int getScreenHeightPixels()
    {
        int ret = -1;

        try
        {
            Resources resources = activity.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            ret = dm.heightPixels;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }

    public static int getScreenWidthPixels()
    {
        int ret = -1;

        try
        {
            Resources resources = activity.getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            ret = dm.widthPixels;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return ret;
    }


}
