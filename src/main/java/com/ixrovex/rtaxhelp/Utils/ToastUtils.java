/*
 * Shows short toasts through one reused static Toast, so a new message replaces the text of the
 * current toast instead of adding another. Setting enabled to false turns all of them off.
 */
package com.ixrovex.rtaxhelp.Utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

    public static boolean enabled = true;

    private static String lastMessage;

    private static long currentTime;

    private static long lastShowTime;

    private static Toast toast;

    public static void show(Context context, String message) {
        if (message == null || context == null)
            return;
        if(!enabled){
            return;
        }
        // The Toast is made from the first context passed in and is kept for every later call.
        if (toast == null) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.show();
            lastShowTime = System.currentTimeMillis();
        } else {
            currentTime = System.currentTimeMillis();
            // A repeat of the last message is shown again only when the clock has moved on since
            // lastShowTime.
            if (message.equals(lastMessage)) {
                if (currentTime - lastShowTime > 0) {
                    toast.show();
                }
            } else {
                lastMessage = message;
                toast.setText(message);
                toast.show();
            }
        }
        lastShowTime = currentTime;
    }
}
