/*
 * Opens the URL from the intent's url extra in a WebView with the session ckey added, and shows a
 * progress bar while it loads. Back always returns to MainActivity instead of stepping through
 * page history.
 */
package com.ixrovex.rtaxhelp.JS;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.StringUtils;

public class NotificationActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public int getLayoutId() {
        return R.layout.activity_notification_layout;
    }

    @Override
    public String getTitleText() {
        return null;
    }


    @Override
    protected void onDestroy() {
        // Destroys the WebView and drops both view references, so a late progress callback sees a
        // null progressBar and returns.
        super.onDestroy();
        progressBar = null;
        webView.destroy();
        webView = null;
    }

    @Override
    public void initViews() {
        setStatusBarStyle(this, true, false);
        webView = (WebView) findViewById(R.id.nofitication_webview);
        progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
        initWebSettings(webView, true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (progressBar == null) {
                    return;
                }
                // At 100 the bar is hidden; lower values show it again and update its progress.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE)
                        progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });

        String url = getIntent().getExtras().getString("url");
        logInfo("通知的url===" + url);
        if (!StringUtils.isEmpty(url)) {
            // The ckey is joined with &, so the incoming URL must already carry a query string.
            url = url + "&ckey=" + SessionPrefs.getInstance().getCkey();
            webView.loadUrl(url);
        } else {
            // An empty url loads nothing and only shows an error dialog.
            showMessageDialog("数据错误");
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back ignores WebView history: it starts MainActivity and then calls
            // unregisterEvents.
            startActivity(new Intent(NotificationActivity.this, MainActivity.class));
            unregisterEvents();
            return true;
        }
        return false;
    }
}
