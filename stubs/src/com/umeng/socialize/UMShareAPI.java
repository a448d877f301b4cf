// Stand-in for the Umeng share SDK's entry point: WeChat check and WeChat sign-in.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class UMShareAPI {
    static final String WECHAT_PACKAGE = "com.tencent.mm";

    private static UMShareAPI instance;
    private static Map<String, String> weChatProfile;

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        return instance;
    }

    /** The profile WeChat sign-in hands back; null makes sign-in a cancel. Set by tests or runs. */
    public static void setWeChatProfile(Map<String, String> profile) {
        weChatProfile = profile;
    }

    /** Whether WeChat is installed (both platforms are WeChat). */
    public boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        try {
            activity.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** onStart, then onComplete with the given profile, or onCancel with none. Action 2 = get info. */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        if (weChatProfile != null) {
            listener.onComplete(platform, 2, weChatProfile);
        } else {
            listener.onCancel(platform, 2);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void release() {
    }
}
