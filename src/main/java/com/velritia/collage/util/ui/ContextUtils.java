/*
 * Static helpers around an Android Context for unit conversion, resources, system services,
 * package info, display size and the clipboard. Most methods check for a null context or a zero
 * resource id first and return 0, false or null instead of calling the framework. getSystemService
 * is the typed lookup behind the activity, notification and window manager getters.
 * getPackageInfo2 feeds getAppName, getVersionCode and getVersionName, so their null cases follow
 * from it.
 */
package com.velritia.collage.util.ui;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.RequiresApi;

import com.velritia.collage.util.permission.PermissionItem;

import java.io.InputStream;
import java.util.List;

public class ContextUtils {
	private static final String TAG = ContextUtils.class.getSimpleName();

	/**
	 * Returns false for a null context or permission; otherwise checkCallingOrSelfPermission
	 * grants when either the calling IPC process or this app holds the permission string taken
	 * from the PermissionItem.
	 */
	public static boolean isPermissionGranted(Context context, PermissionItem permission) {
		if (permission == null || context == null) {
			return false;
		}
        return context.checkCallingOrSelfPermission(permission.getPermission()) == PackageManager.PERMISSION_GRANTED;
	}
	public static boolean hasSystemFeature2(Context context, String feature) {
		if (context == null || feature==null) return false;
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(feature);
	}

    /**
     * Divides by density and adds 0.5 before the int cast so positive values round: 47 px at
     * density 3.0 gives 15.67 + 0.5 = 16.17, cast to 16.
     */
    public static int pxToDp(Context context, float px) {
        float density = ContextUtils.getDensity(context);
        return  (int) ((px / density) + 0.5f);
    }
    /**
     * Uses scaledDensity, which includes the user's font scale, so the result tracks text size
     * rather than plain dp; a null context returns the input truncated without conversion.
     */
    public static int pxToSp(Context context, float px) {
        if (context == null) {
            return (int) px;
        }
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        return  (int) ((px / density) + 0.5f);
    }
    public static int spToPx(Context context, float px) {
        if (context == null) {
            return (int) px;
        }
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        return  (int) ((px * density) + 0.5f);
    }
    public static float spToPxFloat(Context context, float px) {
        if (context == null) {
            return px;
        }
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        return  px * density;
    }
	@SuppressWarnings("deprecation")
	private static void getDisplaySizeLegacy(Display display, Point outSize) {
		outSize.x = display.getWidth();
		outSize.y = display.getHeight();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static void getDisplaySize(Display display, Point outSize) {
		display.getSize(outSize);
	}

	public static void copyText(Context context, String text) {
		if (text == null || context==null) return;
		
    	copyTextToClipboard(context, text);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void copyTextToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) 
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);
        clipboard.setPrimaryClip(clip);		
	}

	/**
	 * Returns 0 for a null context, which makes dpToPx return 0 for any dp.
	 */
	public static float getDensity(Context context) {
		if (context == null) return 0;
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Multiplies by density and adds 0.5 before truncating: 16 dp at density 2.625 gives 42 + 0.5,
	 * cast to 42.
	 */
	public static int dpToPx(Context context, float dp) {
		float density = ContextUtils.getDensity(context);
	    return (int) ((dp * density) + 0.5f);
	}
	public static ActivityManager getActivityManager(Context context) {
		return ContextUtils.getSystemService(context, Context.ACTIVITY_SERVICE);
	}
	/**
	 * Loads the application label through the package info; returns null when the context is null
	 * or the package cannot be found.
	 */
	public static String getAppName(Context context) {
		PackageInfo info = ContextUtils.getPackageInfo2(context);
		if (info==null) return null;
		
		return info.applicationInfo.loadLabel(context.getPackageManager()).toString();
	}



	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static Size getScreenSize(Context context) {
		Display display = ContextUtils.getWindowManager(context).getDefaultDisplay();
		Point point = new Point();

		if (Build.VERSION.SDK_INT < 13) {
			ContextUtils.getDisplaySizeLegacy(display, point);
	    } else {
	    	ContextUtils.getDisplaySize(display, point);
		}
        return new Size(point.x, point.y);
    }

	public static NotificationManager getNotificationManager(Context context) {
		return ContextUtils.getSystemService(context, Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Looks up this app's own package with flags 0, so only the basic fields are filled; a
	 * NameNotFoundException leaves the result null.
	 */
	public static PackageInfo getPackageInfo2(Context context) {
		if (context == null) {
			return null;
		}
		PackageInfo pInfo = null;
		try {
			String packageName = context.getPackageName();
			pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.toString();
		}
		return pInfo;
	}

	/**
	 * Returns null for a null context, a zero id or any exception while opening; on success the
	 * caller owns the stream and has to close it.
	 */
	public static InputStream openRawResourceStream(Context context, int resId) {
		if (context == null || resId == 0) {
			return null;
		}
		InputStream is = null;
        try {
            is = context.getResources().openRawResource(resId);
        } catch (Exception e) {
            String msg = e.toString() + " getRawStream:" + resId;
        }
		return is;
	}
	/**
	 * Uses the theme-less Resources.getColor, so theme attributes are not resolved; a result of 0
	 * cannot be told apart from a fully transparent color.
	 */
	public static int getColor2(Context context, int resId) {
		if (context == null || resId==0) return 0;
		
		return context.getResources().getColor(resId);
	}
	public static float getDimension2(Context context, int resId) {
		if (context == null || resId==0) {
			return 0;
		}

		return context.getResources().getDimension(resId);
	}

	public static int getDimensionPixelOffset2(Context context, int resId) {
		if (context == null || resId==0) return 0;
		
		return context.getResources().getDimensionPixelOffset(resId);
	}

	/**
	 * Rounds the pixel value and keeps any nonzero size at least 1 pixel, so 10.6 px becomes 11
	 * here but 10 from getDimensionPixelOffset2, which truncates.
	 */
	public static int getDimensionPixelSize2(Context context, int resId) {
		if (context == null || resId==0) return 0;
		
		return context.getResources().getDimensionPixelSize(resId);
	}

	public static String getResourceString(Context context, int resId) {
		if (context == null || resId==0) return null;
		
		return context.getResources().getString(resId);
	}

	public static String getFormattedString(Context context, int resId, Object... formatArgs) {
		if (context == null || resId==0) return null;
		
		return context.getResources().getString(resId, formatArgs);
	}
	public static ContextThemeWrapper createThemedContext(Context context, int themeResId) {
		if (context==null || themeResId==0) {
			return null;
		}
		return new ContextThemeWrapper(context, themeResId);
	}
	/**
	 * Returns one of the Surface rotation constants; a null context yields 0, the same value as no
	 * rotation.
	 */
	public static int getScreenRotation(Context ctx) {
		if (ctx==null) return 0;
		
		Display display = ContextUtils.getWindowManager(ctx).getDefaultDisplay();
		return display.getRotation();
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static Size getRealScreenSize(Context ctx) {
		if (ctx==null) {
			return null;
		}
		WindowManager wm = ContextUtils.getWindowManager(ctx);
	    DisplayMetrics metrics = new DisplayMetrics();

	    if (Build.VERSION.SDK_INT < 17) {
	    	wm.getDefaultDisplay().getMetrics(metrics);
	    } else {
	    	wm.getDefaultDisplay().getRealMetrics(metrics);
	    }
		return new Size(metrics.widthPixels, metrics.heightPixels);
	}

	public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
		if (context==null) return null;
		
		return context.getSharedPreferences(name, mode);
	}

	/**
	 * Casts to whatever type the caller assigns to, so a mismatched service name fails with
	 * ClassCastException at the call site rather than here.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getSystemService(Context context, String name) {
		if (context==null) return null;
		
		return (T) context.getSystemService(name);
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = ContextUtils.getPackageInfo2(context);
		if (info == null) return 0;
		
		return info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = ContextUtils.getPackageInfo2(context);
		if (info == null) return null;
		
		return info.versionName;
	}

	public static WindowManager getWindowManager(Context ctx) {
		return ContextUtils.getSystemService(ctx, Context.WINDOW_SERVICE);
	}
	/**
	 * Instance method, so it needs a ContextUtils object. Compares the top activity's package of
	 * the most recent task with this app's package; a null ActivityManager or an empty task list
	 * gives false.
	 */
	public boolean isAppInForeground(Context context) {  
	    ActivityManager am = ContextUtils.getActivityManager(context);  
	    if (am == null) return false;
	    
	    List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);  
	    if (!task.isEmpty()) {  
	        ComponentName cn = task.get(0).topActivity;  
	        if (cn.getPackageName().equals(context.getPackageName())) {  
	            return true;  
	        }  
	    }  
	    return false;  
	}
}
