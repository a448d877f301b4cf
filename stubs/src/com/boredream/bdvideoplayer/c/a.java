// Stand-in for the BDVideoPlayer orientation helper.
package com.boredream.bdvideoplayer.c;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class a {

    /** Portrait goes to landscape, anything else to portrait. */
    public static void a(Activity activity) {
        if (a((Context) activity)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** Whether the screen is portrait. */
    public static boolean a(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}
