// Stand-in for the Umeng share SDK's platform list: only the WeChat targets the app uses.
package com.umeng.socialize.bean;

import java.util.Locale;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE;

    /** Lowercase name, e.g. "weixin_circle". */
    public String getName() {
        return name().toLowerCase(Locale.US);
    }
}
