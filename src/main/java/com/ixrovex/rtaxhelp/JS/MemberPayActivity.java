/*
 * Shows a payment page in a WebView, taking its URL from the starting intent's url extra. Every
 * progress callback sets the static UrlParams.enabled flag, and unregisterEvents resets it;
 * UrlParams is also the class MainActivity uses to build the query it appends after a payment
 * success. unregisterEvents runs on back with no history left and on an EventBus model of type 5.
 */
package com.ixrovex.rtaxhelp.JS;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.UrlParams;
import com.ixrovex.rtaxhelp.Model.EventBusModel;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.StringUtils;
import com.ixrovex.rtaxhelp.Utils.ToastUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MemberPayActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public int getLayoutId() {
        return R.layout.activity_memberpay_layout;
    }

    @Override
    public String getTitleText() {
        return null;
    }


    @Override
    public void initViews() {
        setStatusBarStyle(this, true, false);
        // An empty url shows a toast and calls unregisterEvents before EventBus registration and
        // before the WebView is set up.
        String temp_url = getIntent().getExtras().getString("url");
        if (StringUtils.isEmpty(temp_url)) {
            ToastUtils.show(this, "数据错误，请重试");
            unregisterEvents();
            return;
        }
        //注册EventBus
        registerEventBus(this);
        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
        initWebSettings(webView, false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Set on each progress callback, so it turns on again if any load progresses after
                // a reset.
                UrlParams.enabled = true;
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
        });
        webView.loadUrl(temp_url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load.
                handler.cancel();
            }

            // tel: links open the dialer; all other links are reloaded in this WebView, and true
            // is returned in both cases.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String temp) {
                logInfo("shouldOverrideUrlLoading====" + temp);
                if (temp.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(temp));
                    startActivity(intent);
                    return true;
                }
                webView.loadUrl(temp);
                return true;
            }
        });
    }


    /**
     * Resets the shared flag after the base cleanup, so every path that calls this method turns it
     * off.
     */
    @Override
    public void unregisterEvents() {
        super.unregisterEvents();
        UrlParams.enabled = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closePage(EventBusModel eventBusModel) {
        // Only type 5 events trigger unregisterEvents.
        if (eventBusModel.getEvenBusType() == 5) {
            unregisterEvents();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps through page history first, then calls unregisterEvents once no history
            // is left.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                unregisterEvents();
                return true;
            }
        }
        return false;
    }
}
