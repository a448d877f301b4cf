/*
 * Parses version JSON and, for a newer build, stores the update text, URL, APK file name and force
 * flag in static fields that UpdataApk_Service reads later.
 */
package com.ixrovex.rtaxhelp.Utils;

import com.alibaba.fastjson.JSON;
import com.ixrovex.rtaxhelp.BaseClass.BaseApplication;
import com.ixrovex.rtaxhelp.Model.NewVersionModel;

public class UpdateChecker {
    public static String updateContent = "";
    public static String updateUrl = "";
    public static String apkFileName = "";
    public static boolean updateFlag = false;
    public static boolean forceUpdate = false;

    public static boolean checkUpdate(String json) {
        NewVersionModel nvm = JSON.parseObject(json, NewVersionModel.class);
        // E.g. installed 5, type "1" and version 6 give true and a file name ending in "6.apk";
        // any other case returns false and leaves the static fields unchanged.
        if (nvm.getType().equals("1") && nvm.getVersion() > AppUtils.getVersionCode(BaseApplication.appContext)) {

            updateContent = nvm.getUpdate_content();
            updateUrl = nvm.getUpdate_url();
            apkFileName = "贸税帮" + nvm.getVersion() + ".apk";
            if (nvm.getUpdate_type().equals("0")) {
                forceUpdate = false;
            } else {
                forceUpdate = true;
            }
            return true;
        } else {
            return false;
        }
    }
}
