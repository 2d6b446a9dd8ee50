/*
 * Returns the pixel size of the screen notch for an activity, or 0 when none is found. On Android
 * 9 and later it reads the display cutout from the window insets. On older versions it picks a
 * detection routine by lower-cased device brand, and it calls the matching height routine only if
 * that routine reports a notch. The brand routines reach vendor classes, system properties or
 * resources by reflection or lookup and catch all failures, logging most of them, so any error
 * falls back to false or 0.
 */
package com.syvivia.Util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.lang.reflect.Method;

public class NotchUtil {

    public static int GetNotch(Activity context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            View v = context.getWindow().getDecorView();
            // getRootWindowInsets is null while the decor view is not attached, and that case ends
            // in 0.
            WindowInsets wi = v.getRootWindowInsets();
            if (wi != null) {
                DisplayCutout dc = wi.getDisplayCutout();
                if (dc != null) {
                    dc.getBoundingRects();
                    // Uses the left safe inset and falls back to the right one, so left 0 and
                    // right 80 gives 80; the top and bottom insets are ignored.
                    int result = dc.getSafeInsetLeft();
                    if (result == 0) result = dc.getSafeInsetRight();
                    return result;
                }
            }
        } else {
            Context c = context.getBaseContext();
            // Brand matching is exact after lower-casing, and any brand not listed returns 0.
            String BRAND = Build.BRAND.toLowerCase();
            if (BRAND.equals("xiaomi") || BRAND.equals("redmi") || BRAND.equals("meitu")) {
                if (IsXiaomiNotch(c)) return GetXiaomiNotchHeight(c);
            } else if (BRAND.equals("huawei") || BRAND.equals("honor")) {
                if (IsHuaweiNotch(c)) return GetHuaweiNotchHeight(c);
            } else if (BRAND.equals("oppo")) {
                if (IsOppoNotch(c)) return GetOppoNotchHeight(c);
            } else if (BRAND.equals("vivo")) {
                if (IsVivoNotch(c)) return GetVivoNotchHeight(c);
            }
        }
        return 0;
    }

    private static boolean IsXiaomiNotch(Context c) {
        boolean result = false;
        try {
            // A notch is reported only when the property reads exactly 1; getInt yields 0 when the
            // property is absent or the lookup fails.
            int mi_notch = getInt(c, "ro.miui.notch");
            result = mi_notch == 1;
        } catch (Exception e) {
            Log.e("Notch", "hasNotch At Xiaomi Exception");
        } catch (Throwable t) {
        }
        return result;
    }

    private static boolean IsHuaweiNotch(Context c) {
        boolean result = false;
        try {
            ClassLoader cl = c.getClassLoader();
            // The vendor class is loaded by name, so on devices without it the
            // ClassNotFoundException branch logs and the method returns false.
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            result = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "hasNotch At Huawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "hasNotch At Huawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "hasNotch At Huawei Exception");
        } catch (Throwable t) {
        }
        return result;
    }

    private static boolean IsOppoNotch(Context c) {
        boolean result = false;
        try {
            result = c.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            Log.e("Notch", "hasNotch At Oppo Exception");
        } catch (Throwable t) {
        }
        return result;
    }

    private static boolean IsVivoNotch(Context c) {
        boolean result = false;
        try {
            ClassLoader cl = c.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // check feature 0x20 first, then fall back to 0x08
            result = (boolean) get.invoke(FtFeature, 0x00000020);
            if (!result) result = (boolean) get.invoke(FtFeature, 0x00000008);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "hasNotch At Vivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "hasNotch At Vivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "hasNotch At Vivo Exception");
        } catch (Throwable t) {
        }
        return result;
    }

    private static String GetDeviceBrand()
    {
        return Build.BRAND;
    }

    private static int GetXiaomiNotchHeight(Context context)
    {
        try {
            // getIdentifier returns 0 when the resource does not exist, and that case falls
            // through to return 0.
            int notch_height_id = context.getResources().getIdentifier("notch_height", "dimen", "android");
            if (notch_height_id > 0) {
                return context.getResources().getDimensionPixelSize(notch_height_id);
            }
        } catch (Exception e) {
            Log.e("Notch", "hasNotch At Xiaomi Exception");
        } catch (Throwable t) {
        }
        return 0;
    }

    private static int GetHuaweiNotchHeight(Context context)
    {
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // Takes index 1 of the array returned by the vendor method as the height.
            return ((int[]) get.invoke(HwNotchSizeUtil))[1];
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "hasNotch At Huawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "hasNotch At Huawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "hasNotch At Huawei Exception");
        } catch (Throwable t) {
        }
        return 0;
    }

    private static int GetOppoNotchHeight(Context context)
    {
        try {
            // Returns the system status bar height as the notch height for this brand.
            int notch_height_id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (notch_height_id > 0) {
                return context.getResources().getDimensionPixelSize(notch_height_id);
            }
        } catch (Exception e) {
            Log.e("Notch", "hasNotch At Oppo Exception");
        } catch (Throwable t) {
        }
        return 0;
    }

    private static int GetVivoNotchHeight(Context context)
    {
        try {
            // Converts a fixed 32 dp to pixels, so at density 3.0 this gives 96.
            return DP2PX(context, 32);
        } catch (Exception e) {
            Log.e("Notch", "hasNotch At Vivo Exception");
        } catch (Throwable t) {
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static int getInt(Context context, String key)
    {
        try {
            @SuppressWarnings("rawtypes")
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            //获取SystemProperties的方法getInt的Method对象
            Method get = SystemProperties.getMethod("getInt", String.class, int.class);
            // Reads the property through SystemProperties.getInt with a default of 0, and every
            // failure path also returns 0.
            return (Integer) get.invoke(null, key, 0);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "At getInt ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "At getInt NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "At getInt Exception");
        } catch (Throwable t) {
        }
        return 0;
    }

    private static int DP2PX(Context context, int dp)
    {
        // Scales dp by the display density and truncates toward zero; for example, 10 dp at
        // density 2.75 is 27.5, which becomes 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

}
