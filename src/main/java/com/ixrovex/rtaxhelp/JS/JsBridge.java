/*
 * Exposes methods that page JavaScript in a WebView can call, each turning a string argument,
 * usually JSON, into a native action. Depending on the method, it starts an activity with the JSON
 * as an extra, clears the session, shares through ShareHelper, clears the cache after a confirm
 * dialog, or posts an EventBus event. Every method works from the one Context given to the
 * constructor. The four share methods cast that Context to BaseActivity, so calling them from a
 * bridge built with any other Context throws ClassCastException. JavaScript calls to these methods
 * arrive on a WebView background thread, not the main thread.
 */
package com.ixrovex.rtaxhelp.JS;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.google.zxing.activity.CaptureActivity;
import com.ixrovex.rtaxhelp.AppStart.Login_Activity;
import com.ixrovex.rtaxhelp.AppStart.RegisterPhone_Activity;
import com.ixrovex.rtaxhelp.BaseClass.AppManager;
import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.BaseClass.UrlParams;
import com.ixrovex.rtaxhelp.CustomView.MessageDialog;
import com.ixrovex.rtaxhelp.Model.EventBusModel;
import com.ixrovex.rtaxhelp.Model.ShareContentModel;
import com.ixrovex.rtaxhelp.Utils.CacheUtils;
import com.ixrovex.rtaxhelp.Utils.ShareHelper;
import com.ixrovex.rtaxhelp.Utils.StringUtils;
import com.ixrovex.rtaxhelp.Utils.ToastUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    /**
     * Held for the bridge's lifetime and used by every method; javaPay, logoutAndroid, scavenging
     * and the clear-cache confirm check it for null, the rest use it directly.
     */
    private Context mContext;

    //初始化上下文
    public JsBridge(Context context) {
        mContext = context;
    }

    //支付
    @JavascriptInterface
    public void javaPay(String jsonObject) {
        Log.d("javaJS", "JSHook.JavaMethod() called! + " + jsonObject);
        // Null or empty input shows a dialog with its cancel button hidden and returns before any
        // activity is started.
        if (StringUtils.isEmpty(jsonObject)){
            new MessageDialog(mContext)
                    .setHideCancel(true)
                    .setMessage("请求数据空，请刷新页面重试")
                    .show();
            return;
        }
        if (mContext != null) {
            Intent intent = new Intent(mContext, PayActivity.class);
            // The JSON string is passed on unparsed under the key payData.
            intent.putExtra("payData",jsonObject);
            mContext.startActivity(intent);
        }


    }

    //视频
    @JavascriptInterface
    public void javaVideo(String jsonObject) {
        // Null or empty input does nothing; otherwise the JSON goes unparsed into the data extra
        // with type "20", the type VideoPlayActivity.onNewIntent checks before parsing data as a
        // Video4Model.
        if (StringUtils.isNotEmpty(jsonObject)){
            Log.i("javaVideo","获取的数据=="+jsonObject);
            Intent intent = new Intent(mContext, VideoPlayActivity.class);
            intent.putExtra("data",jsonObject);
            intent.putExtra("type","20");
            mContext.startActivity(intent);
        }

    }

    @JavascriptInterface
    public void logoutAndroid(String user) {
        Log.i("logoutAndroid","退出登陆=="+user+" mContext=="+mContext);
        if (mContext==null){
            return;
        }
        //清除用户信息
        SessionPrefs.getInstance().clear();

        Intent intent = new Intent(mContext, Login_Activity.class);
        mContext.startActivity(intent);
        //退出登陆
        AppManager.getInstance().finishAllExcept(mContext.getClass());
    }

    @JavascriptInterface
    public void scavenging(String user) {
        // The argument is only logged and not passed to the scanner.
        Log.i("scavenging","params==="+user);
        if (mContext==null){
            return;
        }
        //打开扫一扫
        Intent intent = new Intent(mContext, CaptureActivity.class);

        mContext.startActivity(intent);
    }

    //分享到微信
    @JavascriptInterface
    public void shareFriend(String jsonObject) {
        if (StringUtils.isEmpty(jsonObject)){
            return;
        }
        Log.i("shareWX","分享微信=="+jsonObject);
        try {
            // A parse failure, or any of content, title, scene or link_url missing (org.json
            // getString throws JSONException), is caught below and only printed, so nothing is
            // shared.
            JSONObject object = new JSONObject(jsonObject);
            // Shared static value set before each share; shareFriends sets the same 2.
            UrlParams.count = 2;
            ShareHelper shareHelper = ShareHelper.getInstance((BaseActivity) mContext);

            // All four callbacks are empty, so share start, result, cancel and error are ignored.
            shareHelper.setListener(new ShareHelper.ShareStateListener() {
                @Override
                public void onStart(SHARE_MEDIA media) {

                }

                @Override
                public void onResult(SHARE_MEDIA media) {
                }

                @Override
                public void onCancel(SHARE_MEDIA media) {
                }

                @Override
                public void onError(SHARE_MEDIA media) {
                }
            });
            shareHelper.shareMiniProgram(2,object.getString("content"), object.getString("title"), "", object.getString("scene"),object.getString("link_url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //分享到朋友圈
    @JavascriptInterface
    public void shareFriends(String jsonObject) {
        if (StringUtils.isEmpty(jsonObject)){
            return;
        }
        Log.i("shareWX","分享朋友圈=="+jsonObject);
        try {
            JSONObject object = new JSONObject(jsonObject);

            UrlParams.count = 2;
            ShareHelper shareHelper = ShareHelper.getInstance((BaseActivity) mContext);

            shareHelper.setListener(new ShareHelper.ShareStateListener() {
                @Override
                public void onStart(SHARE_MEDIA media) {

                }

                @Override
                public void onResult(SHARE_MEDIA media) {
                }

                @Override
                public void onCancel(SHARE_MEDIA media) {
                }

                @Override
                public void onError(SHARE_MEDIA media) {
                }
            });
            // Only img_url is read; a missing key throws JSONException, which is printed and skips
            // the share.
            shareHelper.shareWeChatCircle(object.getString("img_url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //分享到微信好友
    @JavascriptInterface
    public void lineShareFriend(String json) {
        // Unlike the two methods above, there is no empty check or try block; fastjson maps JSON
        // keys onto ShareContentModel fields by name.
        ShareContentModel contentModel = JSON.parseObject(json,ShareContentModel.class);
        ShareHelper shareHelper = ShareHelper.getInstance((BaseActivity) mContext);
        shareHelper.shareWebToFriend(contentModel);
    }

    //分享到微信朋友圈
    @JavascriptInterface
    public void lineShareFriends(String json) {
        // Same flow as lineShareFriend, but the model goes to shareWebToCircle.
        ShareContentModel contentModel = JSON.parseObject(json,ShareContentModel.class);
        ShareHelper shareHelper = ShareHelper.getInstance((BaseActivity) mContext);
        shareHelper.shareWebToCircle(contentModel);
    }

    @JavascriptInterface
    public void toChangePwdPage() {
        //跳转修改登陆密码
        Intent intent = new Intent(mContext,RegisterPhone_Activity.class);
        // Both values are string extras, not ints, so RegisterPhone_Activity must read them with
        // getString.
        intent.putExtra("actionType","2");
        intent.putExtra("mecenter","1");
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void clearAppcache() {
        //清除缓存
        try {
            // The dialog appears only when the size string is non-empty; any exception while
            // measuring or building the dialog is printed and swallowed.
            String cache = CacheUtils.getTotalCacheSize(mContext);
            if (!StringUtils.isEmpty(cache)){
                new MessageDialog(mContext)
                        .setTitle("清除缓存")
                        .setMessage("缓存数据："+cache)
                        .setSureText("清除")
                        .setCancelText("取消")
                        .setListener(new MessageDialog.ButtonListener() {
                            @Override
                            public void onConfirm() {
                                // Checked again because the confirm runs later, when the user taps
                                // the button.
                                if (mContext!=null){
                                    //是否第一次
                                    SessionPrefs.getInstance().setFirstInstall(false);
                                    CacheUtils.clearAllCache(mContext);
                                    ToastUtils.show(mContext,"清除成功");
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        }).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void deleteJavaPay(String jsonObject) {
        if (StringUtils.isEmpty(jsonObject)){
            return;
        }

        try {
            JSONObject object = new JSONObject(jsonObject);
            // A missing address key throws JSONException before this comparison, and the catch
            // below prints it, so nothing starts in that case.
            if (object.getString("address")!=null){
                Log.i("chenmo","url==="+object.getString("address"));
                Intent intent = new Intent(mContext, MemberPayActivity.class);
                intent.putExtra("url",object.getString("address"));
                mContext.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void backPrev() {
        //返回上一页
        if (UrlParams.enabled){
            EventBusModel model = new EventBusModel();
            model.setEvenBusType(5);
            EventBus.getDefault().post(model);
        }
    }

}
