/*
 * Reads the system screen brightness setting through the content resolver, returning 255, the top
 * of the 0–255 range, when the setting is not found.
 */
package com.ixrovex.rtaxhelp.CustomView;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class ScreenBrightnessReader {

    private ContentResolver resolver;
    private int defaultBrightness = 255;

    public ScreenBrightnessReader(Context context) {
        resolver = context.getContentResolver();
    }

    public int getBrightness(){
        return Settings.System.getInt(resolver,Settings.System.SCREEN_BRIGHTNESS,defaultBrightness);
    }
}
