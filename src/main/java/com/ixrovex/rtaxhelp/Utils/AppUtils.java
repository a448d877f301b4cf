/*
 * Static helpers for reading the installed version code and for a one-second click throttle whose
 * timestamp is shared by every caller.
 */
package com.ixrovex.rtaxhelp.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixrovex.rtaxhelp.BaseClass.BaseApplication;

public class AppUtils {

    public static int getVersionCode(Context context) {
        int versionCode = 0;
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns 0 if the package lookup fails, so any positive version code compares higher.
        return versionCode;
    }


    private static long lastClickTime;

    /**
     * 防止快速点击(1s)
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        if (lastClickTime == 0) {
            lastClickTime = time;
            return true;
        } else {
            // Every call moves lastClickTime, even a rejected one: clicks at T, T+600 and T+1300
            // ms return true, false, false, because the last gap is only 700 ms.
            boolean flag = time - lastClickTime >= 1000;
            lastClickTime = time;
            if (!flag) {
                ToastUtils.show(BaseApplication.appContext, "请勿重复点击");
            }
            return flag;
        }
    }

}
