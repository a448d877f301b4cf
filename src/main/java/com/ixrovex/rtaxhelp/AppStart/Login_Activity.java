/*
 * Acts as the entry login screen, offering phone login, new-user registration and WeChat login
 * through the Umeng social SDK. For WeChat, launchWeixinLogin checks that the app is installed and
 * requests the platform user info. onComplete hands the resulting map to loginWithWeixinInfo,
 * which keeps it in userInfo and sends it as URL-encoded query parameters in a GET with id 300.
 * handleResponse then combines that same userInfo with the server's JSON data to store the
 * session, and opens either the phone-binding screen or MainActivity. The back key exits the whole
 * app.
 */
package com.ixrovex.rtaxhelp.AppStart;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.ixrovex.rtaxhelp.BaseClass.AppManager;
import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.CustomView.LoadingDialog;
import com.ixrovex.rtaxhelp.CustomView.MessageDialog;
import com.ixrovex.rtaxhelp.JS.MainActivity;
import com.ixrovex.rtaxhelp.Model.BinDingModel;
import com.ixrovex.rtaxhelp.Model.ResponseModel;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.AppUtils;
import com.ixrovex.rtaxhelp.Utils.StringUtils;
import com.ixrovex.rtaxhelp.Utils.ToastUtils;
import com.ixrovex.rtaxhelp.network.UrlBuilder;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp.okhttputils.OkHttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：登录页面
 */

public class Login_Activity extends BaseActivity {
    private Button newUserButton;
    private Button weixinButton;
    private Button phoneButton;
    /**
     * Set only when WeChat authorization completes; handleResponse reads it for id 300 replies.
     */
    private Map<String, String> userInfo;

    @Override
    public String getTitleText() {
        return getString(R.string.login);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_login_layout;
    }

    @Override
    public void initViews() {
        setStatusBarStyle(this, true, false);
        requestPermissions();
        phoneButton = (Button) findViewById(R.id.login_phone_button);
        phoneButton.setOnClickListener(this);
        weixinButton = (Button) findViewById(R.id.login_weixin_button);
        weixinButton.setOnClickListener(this);
        newUserButton = (Button) findViewById(R.id.login_newuser_button);
        newUserButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Every click first refreshes the registration id and asks for permissions again, before
        // the click is handled.
        getAndSaveRegistrationId();
        requestPermissions();
        switch (v.getId()) {
            //手机号登录
            case R.id.login_phone_button:
                startActivity(new Intent(this, LoginPhone_Activity.class));
                break;
            //微信登录
            case R.id.login_weixin_button:
                // WeChat login starts only when AppUtils.isFastClick() returns true.
                if (AppUtils.isFastClick()) {
                    launchWeixinLogin();
                }
                break;
            //新用户注册
            case R.id.login_newuser_button:
                Intent intent = new Intent(this, RegisterPhone_Activity.class);
                // actionType "1" here, whereas the forgot-password link in LoginPhone_Activity
                // passes "2".
                intent.putExtra("actionType", "1");
                startActivity(intent);
                break;
        }
    }

    /**
     * 点击后进入微信授权页面
     */
    private void launchWeixinLogin() {

        boolean appInstall = UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN);

        if (!appInstall) {
            new MessageDialog(this).setHideCancel(true).setMessage("请先安装微信").show();
        } else {
            // onStart shows the loading dialog, and each of the other three callbacks dismisses
            // it.
            UMShareAPI.get(this).getPlatformInfo(Login_Activity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                @Override
                public void onStart(SHARE_MEDIA media) {
                    LoadingDialog.getInstance(Login_Activity.this)
                            .show("正在登录");
                }

                @Override
                public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                    logInfo("微信登录返回===" + data);
                    LoadingDialog.getInstance(Login_Activity.this).dismiss();
                    loginWithWeixinInfo(data);
                }

                @Override
                public void onError(SHARE_MEDIA platform, int action, Throwable t) {
                    ToastUtils.show(Login_Activity.this, "登录异常：" + t.getMessage());
                    LoadingDialog.getInstance(Login_Activity.this).dismiss();
                    logInfo("登录异常==" + t.getMessage());
                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int action) {
                    LoadingDialog.getInstance(Login_Activity.this).dismiss();
                    ToastUtils.show(Login_Activity.this, "取消登录");
                }
            });
        }

    }


    /**
     * 微信登录
     */
    private void loginWithWeixinInfo(Map<String, String> data) {
        this.userInfo = data;
        // The query is built by hand: each WeChat field goes through encodeParam, so a missing
        // city becomes "city=null". recommend_id is always empty, and registration_id is appended
        // unencoded.
        String uri = UrlBuilder.buildUrl("webs/login2") + "?" +
                "nickName=" +       encodeParam(userInfo.get("name")) +
                "&avatarUrl=" +     encodeParam(userInfo.get("profile_image_url")) +
                "&gender=" +        encodeParam(userInfo.get("gender")) +
                "&city=" +          encodeParam(userInfo.get("city")) +
                "&province=" +      encodeParam(userInfo.get("province")) +
                "&country=" +       encodeParam(userInfo.get("country")) +
                "&openid=" +        encodeParam(userInfo.get("openid")) +
                "&recommend_id=" +  "" +
                "&mobileType=" +    "android" +
                "&unionid=" +       encodeParam(userInfo.get("unionid")) +
                "&registration_id="+ SessionPrefs.getInstance().getRegistrationId();

        OkHttpUtils.get()
                .url(uri)
                .tag(this)
                .id(300)
                .build()
                .execute(new HttpCallback(true, "正在登录"));
    }

    /**
     * 对查询参数做URL编码，null按"null"处理
     */
    private static String encodeParam(String value) {
        // String.valueOf turns null into "null". UTF-8 is always supported by Java, so the catch
        // branch returns the text unencoded only as a fallback.
        String text = String.valueOf(value);
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    @Override
    public void handleResponse(ResponseModel result, int id) {
        super.handleResponse(result, id);
        logInfo("登陆页面返回的数据-id==" + id + " 实体==" + result.toString());
        if (result.isSuc()) {
            if (id == 300) {
                // The analytics sign-in is tagged with the provider "WX" and recorded only when an
                // openid is present.
                if (userInfo.get("openid") != null) {
                    MobclickAgent.onProfileSignIn("WX", userInfo.get("openid"));
                }
                if (!StringUtils.isEmpty(result.getCkey())) {
                    SessionPrefs.getInstance().setLoginType(300);
                    SessionPrefs.getInstance().setCkey(result.getCkey());
                    SessionPrefs.getInstance().setHeader(userInfo.get("profile_image_url"));
                    SessionPrefs.getInstance().setOpenid(userInfo.get("openid"));
                    SessionPrefs.getInstance().setNick(userInfo.get("name"));
                    // data is a JSON string. getString throws JSONException when a key is missing;
                    // the exception is only printed, and the flow still reaches MainActivity
                    // below.
                    String str = result.getData();
                    if (str != null) {
                        JSONObject o = null;
                        try {
                            o = new JSONObject(str);
                            if (!StringUtils.isEmpty(o.getString("pkid"))) {
                                SessionPrefs.getInstance().setPkid(o.getString("pkid"));
                            }
                            // 判断是否绑定手机号
                            if (StringUtils.isEmpty(o.getString("phone_number")) || o.getString("phone_number").equals("null") || o.getString("phone_number").equals("Null") || o.getString("phone_number").equals("")) {
                                //如果没绑定过手机号,跳转至绑定页面
                                startActivity(new Intent(Login_Activity.this, LoginBinDing_Activity.class));
                                // The phone counts as unbound when it is empty or the text "null"
                                // or "Null". The binding screen opens, and return skips the
                                // MainActivity launch.
                                unregisterEvents();
                                return;
                            } else {
                                // A bound phone is saved together with the WeChat name and openid
                                // as the binding record.
                                BinDingModel myBindingModel = new BinDingModel();
                                myBindingModel.setBindingphone(o.getString("phone_number"));
                                myBindingModel.setWxname(userInfo.get("name"));
                                myBindingModel.setWxopenid(userInfo.get("openid"));
                                SessionPrefs.getInstance().setBinDing(myBindingModel);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                    // Also reached when data is null or the JSON failed to parse, so pkid and the
                    // binding may be left unset.
                    startActivity(new Intent(this, MainActivity.class));
                    unregisterEvents();
                }
            }
        }
    }

    /**
     * 按返回键时调用
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back exits the app through AppManager instead of returning to a previous screen, and
        // true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppManager.getInstance().exitApp(Login_Activity.this);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the Umeng share API held for this activity.
        UMShareAPI.get(this).release();
        newUserButton = null;
        weixinButton = null;
        phoneButton = null;
    }

}
