/*
 * Single process-wide helper that rotates a video screen. Every getInstance call replaces the
 * stored Context, and isPortrait reads the orientation from that Context's current configuration.
 * startListening and stopListening set and clear the Activity that receives orientation requests.
 * Between stopListening and the next startListening, toPortrait and toLandscape do nothing.
 */
package com.ixrovex.rtaxhelp.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

/**
 * 视频页面的横竖屏切换：页面可见时持有它，按需旋转
 */
public class OrientationHelper {

    private static OrientationHelper instance;
    private Context context;
    private Activity activity;

    public static OrientationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new OrientationHelper();
        }
        instance.context = context;
        return instance;
    }

    public void startListening(Activity activity) {
        this.activity = activity;
    }

    public void stopListening() {
        activity = null;
    }

    public boolean isPortrait() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public void toPortrait() {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void toLandscape() {
        if (activity != null) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
}
