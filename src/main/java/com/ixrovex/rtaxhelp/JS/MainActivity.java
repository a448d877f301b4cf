/*
 * Hosts the app's main web page in a WebView and routes navigation between that page and native
 * screens. initViews loads the start page with the session ckey, then starts a chain of two server
 * calls answered in handleResponse: the version query (id 1000), then the phone-binding check (id
 * 2000) once no update is offered or the update dialog is cancelled. Links clicked in the page and
 * URLs arriving through onNewIntent go through the same parsing: video_detail links with a
 * video_group_id open VideoPlayActivity, tel: links open the dialer, and everything else loads in
 * the WebView. EventBus subscribers load pages after a payment success or a QR scan. The
 * file-chooser callback is held in a field until onActivityResult answers it.
 */
package com.ixrovex.rtaxhelp.JS;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSON;
import com.ixrovex.rtaxhelp.AppStart.LoginBinDing_Activity;
import com.ixrovex.rtaxhelp.AppStart.Login_Activity;
import com.ixrovex.rtaxhelp.BaseClass.AppManager;
import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.BaseClass.UrlParams;
import com.ixrovex.rtaxhelp.CustomView.MessageDialog;
import com.ixrovex.rtaxhelp.Model.EventBusModel;
import com.ixrovex.rtaxhelp.Model.ResponseModel;
import com.ixrovex.rtaxhelp.Model.UserInfoMode;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.ImageSaver;
import com.ixrovex.rtaxhelp.Utils.StringUtils;
import com.ixrovex.rtaxhelp.Utils.ToastUtils;
import com.ixrovex.rtaxhelp.Utils.UpdataApk_Service;
import com.ixrovex.rtaxhelp.Utils.UpdateChecker;
import com.ixrovex.rtaxhelp.network.UrlBuilder;
import com.umeng.socialize.UMShareAPI;

import okhttp.okhttputils.OkHttpUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    /**
     * Start page URL, built in initViews and cleared in onDestroy.
     */
    private String url;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Pending upload callback from onShowFileChooser; onActivityResult answers it and then clears
     * it, so the same callback is not invoked twice.
     */
    private ValueCallback<Uri[]> fileUploadCallback;


    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public String getTitleText() {
        return null;
    }


    @Override
    public void initViews() {
        requestPermissions();
        setStatusBarStyle(MainActivity.this, true, false);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
        // The WebView clients and settings are installed before the first loadUrl, so the start
        // page already goes through the overridden URL handling.
        setupWebView();
        checkVersionChange();
        // The session ckey and source=android travel as query parameters of the start page.
        url = "https://app.service.example/pages/index.html?ckey=" + SessionPrefs.getInstance().getCkey() + "&source=android";
        logInfo("首页请求的url===" + url);
        webView.loadUrl(url);
        // Starts the request chain: the version check first, and the phone-binding check after it
        // from handleResponse or the update dialog.
        checkAppVersion();
    }


    /**
     * Handles a URL delivered in the url extra when this existing activity receives a new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String tempUrl = intent.getExtras().getString("url");
        logInfo("通知的url===" + tempUrl);
        if (!StringUtils.isEmpty(tempUrl)) {
            // The suffix begins with &, so it joins an existing query string; it also ensures the
            // query part contains an &, which the video_group_id search below requires.
            tempUrl = tempUrl + "&ckey=" + SessionPrefs.getInstance().getCkey() + "&source=android";
            try {
                // Example: ".../video_detail.html?video_group_id=42&ckey=K&source=android" splits
                // on ? into the path and "video_group_id=42&ckey=K&source=android"; that part
                // splits on & to "video_group_id=42", which splits on = to give groupId "42" for
                // VideoPlayActivity.
                if (tempUrl.contains("video_detail")) {
                    if (tempUrl.contains("?")) {
                        String[] split = tempUrl.split("\\?");
                        if (split != null) {
                            for (int z = 0; z < split.length; z++) {
                                String temp = split[z];
                                if (temp.contains("video_group_id") && temp.contains("&")) {
                                    String[] split2 = temp.split("\\&");
                                    if (split2 != null) {
                                        for (int y = 0; y < split2.length; y++) {
                                            if (split2[y].contains("video_group_id")) {
                                                String temp2 = split2[y];
                                                if (temp2.contains("=")) {
                                                    String[] split3 = temp2.split("\\=");
                                                    if (split3.length > 1) {
                                                        String groupId = split3[1];
                                                        Intent intent1 = new Intent(MainActivity.this, VideoPlayActivity.class);
                                                        intent1.putExtra("videourl", tempUrl);
                                                        intent1.putExtra("groupid", groupId);
                                                        intent1.putExtra("type", "10");
                                                        startActivity(intent1);
                                                        return;
                                                    }
                                                }
                                                // Only the first parameter naming video_group_id is
                                                // examined; if it has no value after =, the search
                                                // stops and the URL loads in the WebView instead.
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }

                        }
                    }
                } else if (tempUrl.startsWith("tel:")) {
                    // Parses the original extra rather than tempUrl, so the dialer gets the number
                    // without the appended ckey and source parameters.
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getExtras().getString("url")));
                    startActivity(intent1);
                    return;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            webView.loadUrl(tempUrl);
        } else {
            showMessageDialog("数据错误");
        }
    }

    //判断版本信息
    private void checkAppVersion() {
        // Request id 1000 lets handleResponse tell the version reply apart from the binding reply;
        // type=1 is the only parameter sent.
        OkHttpUtils.post().
                url(UrlBuilder.buildUrl("webs/queryAppVersion"))
                .addParams("type", "1")
                .tag(this)
                .id(1000)
                .build().
                execute(new HttpCallback(false, ""));
    }

    /**
     * Second step of the startup chain: fetches user details for the session ckey under id 2000,
     * reached from handleResponse when no version data comes back or from showUpdateDialog.
     */
    private void checkPhoneBinding() {
        //判断是否绑定手机号
        OkHttpUtils.post().
                url(UrlBuilder.buildUrl("sy/userinfo_detail"))
                .addParams("ckey", SessionPrefs.getInstance().getCkey())
                .tag(this)
                .id(2000)
                .build().
                execute(new HttpCallback(false, ""));
    }


    /**
     * Dispatches replies by request id. For 1000, non-null data goes to the update dialog,
     * otherwise straight to the binding check; for 2000, the data is parsed into UserInfoMode.
     */
    @Override
    public void handleResponse(ResponseModel responseModel, int what) {
        super.handleResponse(responseModel, what);
        logInfo("MainActivity===响应==" + responseModel);
        if (what == 1000) {
            if (responseModel.getData() != null) {
                showUpdateDialog(responseModel.getData());
            } else {
                checkPhoneBinding();
            }
        }

        if (what == 2000) {
            if (responseModel.getData() != null) {
                UserInfoMode userInfoMode = JSON.parseObject(responseModel.getData(), UserInfoMode.class);
                // Besides an empty value, the literal strings "null" and "Null" also count as a
                // missing phone number, and any of them opens the binding screen.
                if (StringUtils.isEmpty(userInfoMode.getPhone_number()) || userInfoMode.getPhone_number() == null || userInfoMode.getPhone_number().equals("null") || userInfoMode.getPhone_number().equals("Null")) {
                    startActivity(new Intent(MainActivity.this, LoginBinDing_Activity.class));
                }
            }
        }
    }

    //显示更新提示
    private void showUpdateDialog(String versionString) {

        // UpdateChecker.checkUpdate evaluates the version payload; the static updateFlag keeps a
        // second dialog from opening while one is showing, and both buttons reset it.
        if (UpdateChecker.checkUpdate(versionString) && !UpdateChecker.updateFlag) {
            UpdateChecker.updateFlag = true;
            // setHideCancel is passed UpdateChecker.forceUpdate, so a forced update shows no
            // cancel button.
            new MessageDialog(this).setHideCancel(UpdateChecker.forceUpdate)
                    .setTitle("发现新版")
                    .setMessage(UpdateChecker.updateContent)
                    .setSureText("更新")
                    .setCancelText("取消")
                    .setListener(new MessageDialog.ButtonListener() {
                        @Override
                        public void onConfirm() {
                            UpdateChecker.updateFlag = false;
                            ToastUtils.show(MainActivity.this, "正在后台下载!");
                            Intent intent = new Intent(MainActivity.this, UpdataApk_Service.class);
                            // Confirming starts the download service and does not continue to the
                            // phone-binding check.
                            startService(intent);
                        }

                        @Override
                        public void onCancel() {
                            UpdateChecker.updateFlag = false;
                            // Cancelling resumes the startup chain with the binding check.
                            checkPhoneBinding();
                        }
                    })
                    .show();
        } else {
            // No update offered, or a dialog already open: the chain moves on to the binding
            // check.
            checkPhoneBinding();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus registration runs on each resume so the payment and QR subscribers below
        // receive events.
        registerEventBus(this);
    }


    private void setupWebView() {

        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so the page is not shown.
                handler.cancel();
            }

            @Override
            @SuppressLint("NewApi")
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                logInfo("onReceivedError===" + error.toString() + " getErrorCode==" + error.getErrorCode());
            }

            @Override
            @SuppressLint("NewApi")
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                logInfo("onReceivedHttpError===" + errorResponse.toString() + " getEncoding==" + errorResponse.getEncoding() + " getStatusCode==" + errorResponse.getStatusCode());
                // Only an HTTP 500 on the main frame clears the stored session and opens the login
                // screen; errors on subresources are only logged.
                if (request.isForMainFrame() && errorResponse.getStatusCode() == 500) {
                    ToastUtils.show(MainActivity.this, "网页加载错误，状态码：" + errorResponse.getStatusCode());
                    SessionPrefs.getInstance().clear();
                    startActivity(new Intent(MainActivity.this, Login_Activity.class));
                    unregisterEvents();
                }
            }


            // Every navigation returns true: video and tel: links go to native screens, and all
            // others are reloaded into this same WebView, so no link is handed to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String temp) {
                logInfo("request.getUrl()=" + temp);
                try {
                    if (temp.contains("video_detail")) {
                        if (temp.contains("?")) {
                            String[] split = temp.split("\\?");
                            if (split != null) {
                                for (int z = 0; z < split.length; z++) {
                                    String temp1 = split[z];
                                    // Nothing is appended to the link here, so a query holding
                                    // only video_group_id=... with no & is not matched and loads
                                    // in the WebView.
                                    if (temp1.contains("video_group_id") && temp1.contains("&")) {
                                        String[] split2 = temp1.split("\\&");
                                        if (split2 != null) {
                                            for (int y = 0; y < split2.length; y++) {
                                                if (split2[y].contains("video_group_id")) {
                                                    String temp2 = split2[y];
                                                    if (temp2.contains("=")) {
                                                        String[] split3 = temp2.split("\\=");
                                                        if (split3.length > 1) {
                                                            String groupId = split3[1];
                                                            Intent intent = new Intent(MainActivity.this, VideoPlayActivity.class);
                                                            intent.putExtra("videourl", temp);
                                                            intent.putExtra("groupid", groupId);
                                                            intent.putExtra("type", "10");
                                                            startActivity(intent);
                                                            return true;
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }

                            }
                        }
                    } else if (temp.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(temp));
                        startActivity(intent);
                        return true;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                webView.loadUrl(temp);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden; any lower value shows it again, so a new load after a
                // finished one brings the bar back.
                if (progressBar != null) {
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        if (progressBar.getVisibility() == View.GONE)
                            progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(newProgress);
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

                // Request code 1000 used here is the activity-result code and is separate from the
                // HTTP request id 1000.
                fileUploadCallback = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                startActivityForResult(chooserIntent, 1000);
                // Returning true tells the WebView that the result will come later through the
                // stored callback.
                return true;
            }
        });

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // For image hits and link hits, getExtra holds the URL that ImageSaver downloads
                // once the user confirms.
                final WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                logInfo("长按===" + hitTestResult.getType());
                //判断点击的是图片，提示是否保存图片到相册
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                        hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ||
                        hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {

                    new MessageDialog(MainActivity.this)
                            .setMessage("保存图片到相册")
                            .setSureText("保存")
                            .setCancelText("取消")
                            .setListener(new MessageDialog.ButtonListener() {
                                @Override
                                public void onConfirm() {
                                    new ImageSaver(MainActivity.this).downloadImage(hitTestResult.getExtra());
                                }

                                @Override
                                public void onCancel() {

                                }
                            }).show();

                }
                // Returning false leaves the long press unconsumed, so the WebView's default
                // handling still runs.
                return false;
            }
        });

        // Shared settings from BaseActivity are applied after both clients are attached.
        initWebSettings(webView, false);
    }


    /**
     * Both subscribers in this class receive every EventBusModel and filter by getEvenBusType;
     * type 2 here carries a payment result. The bundle's url gets UrlParams.buildQuery() appended.
     * Types 5, 2, 6 and 8 step back in history first when possible, and type 4 loads the target
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void PaySuccessGoToPage(EventBusModel eventBusModel) {
        if (eventBusModel == null)
            return;
        //支付成功,到指定页面
        if (eventBusModel.getEvenBusType() == 2) {
            Bundle bundle = eventBusModel.getBundle();
            String type = bundle.getString("type");
            String temp_url = bundle.getString("url");
            if (StringUtils.isEmpty(temp_url) || StringUtils.isEmpty(type) || webView == null)
                return;
            String allUrlParams = UrlParams.buildQuery();
            temp_url = temp_url + allUrlParams;
            logInfo("首页，支付成功==type==" + type + " url==" + temp_url);
            if (type.equals("5")
                    || type.equals("2")
                    || type.equals("6")
                    || type.equals("8")) {
                //这四个界面要回到指定的页面
                final String finalTemp_url = temp_url;
                logInfo("指定页面url==" + temp_url + " type==" + type);
                // The target loads 200 ms after goBack so the back navigation starts first; the
                // runnable checks webView again because onDestroy may have cleared it by then.
                if (webView.canGoBack()) {
                    logInfo("指定页面url=可以返回=");
                    webView.goBack();
                    webView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null)
                                webView.loadUrl(finalTemp_url);
                        }
                    }, 200);
                } else {
                    webView.loadUrl(temp_url);
                }

            } else if (type.equals("4")) {
                webView.loadUrl(temp_url);
            } else if (type.equals("2")) {
                webView.loadUrl(temp_url);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void QRResult(EventBusModel eventBusModel) {
        if (eventBusModel == null)
            return;
        // Type 4 carries a scan result; the scanned string becomes the code parameter of the
        // invoice detail page, together with the session ckey.
        if (eventBusModel.getEvenBusType() == 4) {
            Bundle bundle = eventBusModel.getBundle();
            String result = bundle.getString("resultString");
            if (StringUtils.isNotEmpty(result)) {
                result = "https://app.service.example/pages/invoice/invoice_detail.html?code=" + result
                        + "&ckey=" + SessionPrefs.getInstance().getCkey();
                logInfo("扫描结果==result==" + result);
                if (webView != null)
                    webView.loadUrl(result);
            } else {
                ToastUtils.show(MainActivity.this, "扫描内容空");
            }
        }
    }


    /**
     * The share SDK sees every activity result first; request 1000 then answers the pending file
     * chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser returns no data; the callback still receives null so the WebView can
        // open a chooser again.
        if (data == null) {
            if (requestCode == 1000 && fileUploadCallback != null) {
                fileUploadCallback.onReceiveValue(null);
                fileUploadCallback = null;
            }
            return;
        }
        if (requestCode == 1000) {
            // The single Uri from getData is wrapped in a one-element array, the form the callback
            // expects.
            Uri selectedImage = data.getData();
            if (fileUploadCallback != null) {
                fileUploadCallback.onReceiveValue(new Uri[]{selectedImage});
                fileUploadCallback = null;
            }

        }
    }


    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long lastBackPressTime = 0;

    /**
     * Back first walks WebView history. With none left, two presses within 2000 ms exit: a press
     * at 10000 ms records the time and toasts, one at 11500 ms (1500 later) exits, and one at
     * 12500 ms would toast again.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    ToastUtils.show(this, "再按一次退出");
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    AppManager.getInstance().exitApp(MainActivity.this);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Clears the cache and destroys the WebView, then nulls the field so the delayed loader
        // and subscribers that check for null skip their work afterwards.
        super.onDestroy();
        progressBar = null;
        url = null;
        if (webView != null) {
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }
}
