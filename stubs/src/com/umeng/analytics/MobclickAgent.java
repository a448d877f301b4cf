// Stand-in for the Umeng analytics SDK: keeps the signed-in profile.
package com.umeng.analytics;

public class MobclickAgent {
    /** The signed-in account's provider (null for the app's own accounts) and id. */
    public static String profileProvider;
    public static String profileId;

    public static void onProfileSignIn(String id) {
        onProfileSignIn(null, id);
    }

    public static void onProfileSignIn(String provider, String id) {
        profileProvider = provider;
        profileId = id;
    }
}
