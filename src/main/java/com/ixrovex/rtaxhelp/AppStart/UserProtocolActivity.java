/*
 * Shows the user agreement as a web page in a WebView, with a progress bar that follows loading.
 * initViews applies the base class web settings and attaches a WebChromeClient that drives the
 * bar, then loads the fixed agreement page. Because the client is attached before loadUrl, it is
 * in place for the first progress callback.
 */
package com.ixrovex.rtaxhelp.AppStart;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.R;

/**
 * 用户协议
 */
public class UserProtocolActivity extends BaseActivity {
    private WebView webView ;
    private ProgressBar progressBar ;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_userprotocol_layout;
    }

    @Override
    public void initViews() {
        setStatusBarStyle(this,true,false);

        progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);

        webView = (WebView) findViewById(R.id.webview);
        initWebSettings(webView , true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden; any lower value shows it again if hidden and sets its
                // progress, so a later load in the same view brings it back.
                if (newProgress == 100){
                    progressBar.setVisibility(View.GONE);
                }else{
                    if (progressBar .getVisibility() == View.GONE){
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
            }
        });
        webView.loadUrl("https://app.example/pages/pact/pact.html");//用户  协议
    }

    @Override
    public String getTitleText() {
        return null;
    }
}
