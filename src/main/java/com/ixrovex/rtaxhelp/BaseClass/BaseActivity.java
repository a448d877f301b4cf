/*
 * Base for the app's screens. onCreate registers the activity with AppManager, inflates the layout
 * from getLayoutId and then calls initViews; onDestroy removes it from AppManager and from
 * EventBus. Subclasses also get a shared title bar whose back button finishes the screen, WebView
 * setup that exposes JsBridge to page script, and status-bar, permission and cache helpers. The
 * inner HttpCallback shows a loading dialog around a request, turns each reply into a
 * ResponseModel and passes it, with the request id, to the overridable hooks handleResponse,
 * onRequestRetry and handleRequestError.
 */
package com.ixrovex.rtaxhelp.BaseClass;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.ixrovex.rtaxhelp.CustomView.LoadingDialog;
import com.ixrovex.rtaxhelp.CustomView.MessageDialog;
import com.ixrovex.rtaxhelp.JS.JsBridge;
import com.ixrovex.rtaxhelp.Model.ResponseModel;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.AppUtils;
import com.ixrovex.rtaxhelp.Utils.CacheUtils;
import com.ixrovex.rtaxhelp.Utils.StringUtils;
import com.ixrovex.rtaxhelp.Utils.ToastUtils;
import com.ixrovex.rtaxhelp.network.JsonCallback;

import org.greenrobot.eventbus.EventBus;

import okhttp3.Call;
import okhttp3.Request;

/**
 * 所有页面的基类：布局、标题栏、网络回调、EventBus 与页面栈
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener {

    /**
     * 页面调用的 JS 桥的名字
     */
    public static final String JS_BRIDGE_NAME = "android";

    /**
     * Computed per instance from the runtime class, so each subclass logs under its own simple
     * name.
     */
    public String logTag = getClass().getSimpleName();

    public abstract int getLayoutId();

    public abstract String getTitleText();

    public abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        // 0 表示页面已跳转，不加载布局
        int layoutId = getLayoutId();
        // With 0, neither setContentView nor initViews runs, so initViews can rely on the layout's
        // views being present.
        if (layoutId != 0) {
            setContentView(layoutId);
            initViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
        unregisterEventBus();
    }

    @Override
    public void onClick(View v) {
        // Only the back button is handled here, although title_right_textview also sends its
        // clicks to this listener. A subclass that overrides onClick must handle the right button
        // itself and call super to keep back working.
        if (v.getId() == R.id.title_back_textview) {
            finish();
        }
    }

    /**
     * 标题栏：标题文字与返回、右侧按钮的点击
     */
    public void initTitleBar(boolean showBack) {
        // The layout must contain title, title_back_textview and title_right_textview; if one is
        // missing, findViewById returns null and the calls below throw.
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getTitleText());
        TextView backView = (TextView) findViewById(R.id.title_back_textview);
        backView.setVisibility(showBack ? View.VISIBLE : View.GONE);
        backView.setOnClickListener(this);
        // The right button gets this activity as its listener here; setRightTitle only sets its
        // text and shows it.
        findViewById(R.id.title_right_textview).setOnClickListener(this);
    }

    public void setRightTitle(String text) {
        TextView rightView = (TextView) findViewById(R.id.title_right_textview);
        rightView.setText(text);
        rightView.setVisibility(View.VISIBLE);
    }

    /**
     * 状态栏样式
     *
     * @param darkText    状态栏文字为深色
     * @param translucent 内容延伸到状态栏下
     */
    public void setStatusBarStyle(Activity activity, boolean darkText, boolean translucent) {
        View decorView = activity.getWindow().getDecorView();
        // Starts from the current flags, so flags set elsewhere are kept; this method only adds
        // flags and never clears them.
        int flags = decorView.getSystemUiVisibility();
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M), so on older systems
        // darkText has no effect.
        if (darkText && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (translucent) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * 申请保存图片、扫码所需的权限
     */
    public void requestPermissions() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                // Stops at the first permission not granted and requests the whole array in one
                // call with request code 100, which is the code onRequestPermissionsResult
                // receives. Below M, permissions are granted at install, so nothing is requested.
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, 100);
                    return;
                }
            }
        }
    }

    /**
     * 保存极光推送注册ID
     */
    public void getAndSaveRegistrationId() {
        String registrationId = JPushInterface.getRegistrationID(this);
        // Only a non-empty id is saved, so an empty result leaves an id stored earlier in place.
        if (StringUtils.isNotEmpty(registrationId)) {
            SessionPrefs.getInstance().setRegistrationId(registrationId);
        }
    }

    /**
     * 新版本或清除缓存后首次进入时，清除网页缓存
     */
    public void checkVersionChange() {
        SessionPrefs prefs = SessionPrefs.getInstance();
        int versionCode = AppUtils.getVersionCode(this);
        // Clears the cache when the stored version code differs from the installed one, or when
        // the first-install flag is still false. Storing both values afterwards makes the next
        // launch of the same version skip this step. Example: stored 5, installed 6 → the cache is
        // cleared and 6 is stored.
        if (prefs.getVersionCode() != versionCode || !prefs.isFirstInstall()) {
            CacheUtils.clearAllCache(this);
            prefs.setVersionCode(versionCode);
            prefs.setFirstInstall(true);
        }
    }

    public void initWebSettings(WebView webView, boolean plainPage) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A wide viewport together with overview mode lets pages that declare a viewport fit the
        // screen width.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Only pages that are not plain get JsBridge, which page script reaches as window.android
        // through JS_BRIDGE_NAME.
        if (!plainPage) {
            webView.addJavascriptInterface(new JsBridge(this), JS_BRIDGE_NAME);
        }
    }

    public void registerEventBus(Context context) {
        // The isRegistered check makes repeated calls harmless, since EventBus throws when the
        // same subscriber registers twice. onDestroy unregisters only this activity, not other
        // objects passed in here.
        if (!EventBus.getDefault().isRegistered(context)) {
            EventBus.getDefault().register(context);
        }
    }

    /**
     * 注销 EventBus 并关闭页面
     */
    public void unregisterEvents() {
        // Unregisters before finishing, so no event is delivered to the screen while it closes.
        unregisterEventBus();
        finish();
    }

    private void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    public void logInfo(String message) {
        Log.i(logTag, message);
    }

    public void showMessageDialog(String message) {
        new MessageDialog(this).setHideCancel(true).setMessage(message).show();
    }

    /**
     * Called for every reply that reaches onResponse, whether it succeeded or failed, before the
     * failure toast; the default does nothing.
     */
    public void handleResponse(ResponseModel responseModel, int requestId) {
    }

    /**
     * Called only after a reply with suc false, once its msg has been shown as a toast.
     */
    public void onRequestRetry(int requestId) {
    }

    public void handleRequestError(Call call, Exception e, int requestId) {
        logInfo("请求失败 id==" + requestId + " " + e);
    }

    /**
     * 网络请求回调：显示加载框，把返回值转成 ResponseModel 交给页面
     */
    public class HttpCallback extends JsonCallback {
        /**
         * Fixed for each callback instance. The same flag decides whether onBefore shows the
         * dialog and whether onResponse or onError dismisses it, so a dialog that was shown is
         * closed on either outcome.
         */
        private boolean showLoading;
        private String loadingText;

        public HttpCallback(boolean showLoading, String loadingText) {
            this.showLoading = showLoading;
            this.loadingText = loadingText;
        }

        @Override
        public void onBefore(Request request, int id) {
            super.onBefore(request, id);
            if (showLoading) {
                LoadingDialog.getInstance(BaseActivity.this).show(loadingText);
            }
        }

        @Override
        public void onResponse(Object response, int id) {
            // Dismisses before handing the result on, so the screen's hooks run with the loading
            // dialog already closed.
            dismissLoading();
            // Converts the reply with fastjson: the parsed object is written back to JSON text and
            // then read as ResponseModel. Any object whose JSON has suc, msg, data and ckey keys
            // therefore maps onto it, and a missing key keeps its default (suc false, strings
            // null).
            ResponseModel responseModel = JSON.parseObject(JSON.toJSONString(response), ResponseModel.class);
            handleResponse(responseModel, id);
            // On failure, the server's msg is shown as a toast first, then onRequestRetry receives
            // the same request id.
            if (!responseModel.isSuc()) {
                ToastUtils.show(BaseActivity.this, responseModel.getMsg());
                onRequestRetry(id);
            }
        }

        @Override
        public void onError(Call call, Exception e, int id) {
            // Calls super first so the base JsonCallback handles the error before this code
            // dismisses the dialog and calls the screen's hook.
            super.onError(call, e, id);
            dismissLoading();
            handleRequestError(call, e, id);
        }

        private void dismissLoading() {
            if (showLoading) {
                LoadingDialog.getInstance(BaseActivity.this).dismiss();
            }
        }
    }
}
