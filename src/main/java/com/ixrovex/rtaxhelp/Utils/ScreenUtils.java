/*
 * Reports the default display's width and height in pixels, returning 0 without querying when the
 * context is null.
 */
package com.ixrovex.rtaxhelp.Utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils
{
    /**
     * 获取屏幕的宽度px
     *
     * @param context 上下文
     * @return 屏幕宽px
     */
    public static int getScreenWidth(Context context)
    {
        if (context == null)
        {
            return 0;
        }
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // getMetrics fills the caller's DisplayMetrics in place rather than returning one, so a
        // fresh instance is made on each call.
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        // The value is in physical pixels, not dp; divide by outMetrics.density for dp, e.g. 1080
        // px at density 3.0 is 360 dp.
        return outMetrics.widthPixels;
    }
    /**
     * 获取屏幕的高度px
     *
     * @param context 上下文
     * @return 屏幕高px
     */
    public static int getScreenHeight(Context context)
    {
        if (context == null)
        {
            return 0;
        }
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }
}
