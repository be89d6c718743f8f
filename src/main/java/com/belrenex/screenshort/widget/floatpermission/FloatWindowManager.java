/*
 * Checks and requests the permission to draw overlay windows. On Android 6.0 (API 23) and later,
 * checkPermission asks Settings.canDrawOverlays, and applyPermission opens the system's overlay
 * settings screen for this package. Below 6.0, the check always returns true and the request does
 * nothing. getInstance hands out one lazily made, shared instance.
 */
package com.belrenex.screenshort.widget.floatpermission;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 悬浮窗权限的检查与申请
 */
public class FloatWindowManager {
    private static FloatWindowManager instance;

    public static synchronized FloatWindowManager getInstance() {
        if (instance == null) {
            instance = new FloatWindowManager();
        }
        return instance;
    }

    public boolean checkPermission(Context context) {
        // 6.0 以下安装时即授予
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    /**
     * 打开系统的悬浮窗授权界面
     */
    public void applyPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK lets the screen be started from a context that is not an activity, such as
            // a service or the application.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
