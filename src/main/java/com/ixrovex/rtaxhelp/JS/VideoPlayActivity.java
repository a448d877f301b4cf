/*
 * Plays a video in a BDVideoView with a WebView page below it, and offers sharing and a prompt to
 * buy when the trial ends. When the launch intent carries type "10", it loads the page URL and
 * requests the group's video list under request id 1000; handleResponse then plays the group's
 * first video and fetches its share cover. When a new intent carries type "20", it parses the data
 * extra as a Video4Model and plays that video instead. videoId, set on either path, is what
 * loadCover and showShareDialog share, and the static bitmaps in ShareUtils are state that
 * showShareDialog reads and onDestroy recycles. An EventBus event of type 2 with bundle type "1"
 * reloads the page after a purchase.
 */
package com.ixrovex.rtaxhelp.JS;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.boredream.bdvideoplayer.BDVideoView;
import com.boredream.bdvideoplayer.b.c;
import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.CustomView.MessageDialog;
import com.ixrovex.rtaxhelp.CustomView.ShareDialog;
import com.ixrovex.rtaxhelp.Model.EventBusModel;
import com.ixrovex.rtaxhelp.Model.ResponseModel;
import com.ixrovex.rtaxhelp.Model.Video1Model;
import com.ixrovex.rtaxhelp.Model.Video4Model;
import com.ixrovex.rtaxhelp.Model.VideoInfoModle;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.ShareHelper;
import com.ixrovex.rtaxhelp.Utils.ShareUtils;
import com.ixrovex.rtaxhelp.Utils.StringUtils;
import com.ixrovex.rtaxhelp.network.UrlBuilder;
import com.umeng.socialize.UMShareAPI;

import okhttp.okhttputils.OkHttpUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoPlayActivity extends BaseActivity {
    private BDVideoView videoView;
    private ShareHelper shareHelper;
    private WebView webView;

    /**
     * Share text starts as a single space and is never reassigned in this class; videoUrl is set
     * only on the type "10" path and reloaded after a purchase event.
     */
    private String shareTitle = " ", shareDesc = " ",videoUrl;
    /**
     * Id of the video now loaded, from the group response or the new intent; null until one of
     * them arrives, and passed as-is to every share call.
     */
    private String videoId;

    @Override
    public int getLayoutId() {
        return R.layout.activity_videoplay_layout;
    }


    @Override
    public String getTitleText() {
        return null;
    }

    @Override
    public void initViews() {
        //注册eventbus
        registerEventBus(this);
        setStatusBarStyle(this, true, false);
        videoView = (BDVideoView) findViewById(R.id.dbvideoview);
        webView = (WebView) findViewById(R.id.video_webview);
        initWebSettings(webView, false);

        // The launch intent must carry extras, since getExtras() is dereferenced directly; any
        // type other than "10" leaves the player and page empty at creation.
        if (getIntent().getExtras().getString("type")!=null && getIntent().getExtras().getString("type").equals("10")){
            videoUrl = getIntent().getExtras().getString("videourl");
            logInfo("视频下方便网页==="+videoUrl);
            String groupid = getIntent().getExtras().getString("groupid");
            // The page starts loading alongside the group request; videoUrl is kept so the page
            // can be reloaded after a purchase.
            webView.loadUrl(videoUrl);
            //加载分组视频
            loadVideoGroup(videoUrl,groupid);
        }



        videoView.setOnVideoControlListener(new c() {
            @Override
            public void a() {
                //退出视频播放
                onBackPressed();
            }

            @Override
            public void b() {
                com.boredream.bdvideoplayer.c.a.a(VideoPlayActivity.this);
            }

            @Override
            public void c() {
                super.c();
                //试看结束弹框，提示购买
                new MessageDialog(VideoPlayActivity.this)
                        .setHideCancel(true)
                        .setMessage("试看结束，请您购买")
                        .setListener(new MessageDialog.ButtonListener() {
                            @Override
                            public void onConfirm() {
                                videoView.g();
                            }

                            @Override
                            public void onCancel() {

                            }
                        }).show();

            }

            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void d() {
                super.d();
                Log.i("videoplay","通知来了");
                // evaluateJavascript needs API 19, hence the RequiresApi annotation; the page's
                // saveVideoHistoryForApp result is only logged.
                webView.evaluateJavascript("javascript:saveVideoHistoryForApp()",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                Log.i("videoplay","value==js方法==="+value);
                            }
                        });
            }

            @Override
            public void e() {
                super.e();
                if (!com.boredream.bdvideoplayer.c.a.a((Context) VideoPlayActivity.this)) {
                    com.boredream.bdvideoplayer.c.a.a(VideoPlayActivity.this);
                }

                //延迟显示分享弹框
                final Handler handler = new Handler();
                // The Handler uses the Looper of the thread running this callback, and
                // showShareDialog runs 200 ms later on it.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        showShareDialog();
                    }
                }, 200);


            }

            @Override
            public void a(int currentTime) {

            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load, so a page with a certificate problem stays
                // blank.
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

            }
        });

    }

    //显示分享弹框
    private void showShareDialog() {
        //判断是否获取了分享图标
        logInfo("分享的videoId=="+videoId);
        // With no cached cover, the bitmap is fetched first and the dialog opens from the
        // callback; otherwise the cached bitmap is reused. Both paths pass type 1, videoId and the
        // single-space share text.
        if (ShareUtils.loadedBitmap == null) {
            ShareUtils.getInstance().loadImageCallback(this, 1, videoId, new ShareUtils.BitmapCallback() {
                @Override
                public void onBitmap(Bitmap bitmap) {
                    new ShareDialog(VideoPlayActivity.this, R.style.Dialog_Fullscreen)
                            .showShare(1, videoId, shareTitle,shareDesc, bitmap);
                }
            });
        } else {
            new ShareDialog(VideoPlayActivity.this, R.style.Dialog_Fullscreen)
                    .showShare(1, videoId, shareTitle,shareDesc, ShareUtils.loadedBitmap);
        }

    }

    //加载指定视频
    private void loadVideoGroup(String url, String groupid) {
       // Example: groupid "7" gives the built prefix, then "7&ckey=", then the session ckey;
       // groupid is not encoded, and a null groupid becomes the text "null".
       String Url = UrlBuilder.buildUrl("videoGroup/queryVideoGroupVideo?video_group_id=")+groupid+"&ckey="+ SessionPrefs.getInstance().getCkey();

        // Id 1000 is the value handleResponse checks to recognise this reply.
        OkHttpUtils.get()
                .url(Url)
                .tag(this)
                .id(1000)
                .build()
                .execute(new HttpCallback(true,"正在获取数据"));
    }

    //获取分享的封面
    private void loadCover(String videoId) {
        // No callbacks are passed, so results are not handled here; showShareDialog reads
        // ShareUtils.loadedBitmap later.
        ShareUtils.getInstance().loadImage(this, 1, videoId, null);
        ShareUtils.getInstance().loadImageCallback(this, 1, videoId, null);
        // Called on both play paths right after videoId changes, so cover and scene follow the
        // video that is now loaded.
        ShareUtils.getInstance().fetchShareScene(videoId,null);
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only type "20" is handled, the type JsBridge.javaVideo sends along with the page's JSON
        // as data; the new intent must carry extras.
        if (intent.getExtras().getString("type")!=null && intent.getExtras().getString("type").equals("20")){
            String datas = intent.getExtras().getString("data");
            Video4Model datame = JSON.parseObject(datas, Video4Model.class);
            videoId = datame.getVideo_id();
            // Cover and share scene are requested for the new id before playback starts.
            loadCover(videoId);
            logInfo("分享的videoId=续集="+videoId);

            if (webView!=null){
                // Notifies the page through a javascript: URL; any return value is discarded.
                webView.loadUrl("javascript:ocCallJSFunction()");
            }

            if (datame!=null){
                VideoInfoModle video1 = new VideoInfoModle();
                video1.videoPath = datame.getCloud_url();
                // The try time comes from the model and is set before the video is given to the
                // player.
                videoView.setTryTime(datame.getPlay_time());
                datame.getVideo_cover();
                videoView.b(null, video1);
            }

        }
    }

    @Override
    public void handleResponse(ResponseModel response, int id) {
        super.handleResponse(response, id);
        // Only a successful reply to the id-1000 group request is handled; other ids get only
        // BaseActivity's handling.
        if (response.isSuc() && id==1000){
            logInfo("获取视频数据==="+response.toString());
            Video1Model video1Model = JSON.parseObject(response.getData(),Video1Model.class);
            logInfo("分享的videoId=第一集="+videoId);
            // Only the first element is used. A group without videos has nothing to play.
            if (video1Model == null || video1Model.getPageList() == null || video1Model.getPageList().getElements() == null
                    || video1Model.getPageList().getElements().isEmpty()) {
                return;
            }
            // Example: a reply whose pageList.elements holds three videos plays the first and
            // never reads the other two.
            videoId = video1Model.getPageList().getElements().get(0).getVideo_id();
            String url = video1Model.getPageList().getElements().get(0).getCloud_url();
            String cover = video1Model.getPageList().getElements().get(0).getVideo_cover();
            int time = video1Model.getPageList().getElements().get(0).getPlay_time();
            VideoInfoModle video = new VideoInfoModle();
            video.videoPath = url;
            // The try time is set before the video is handed over, as in onNewIntent.
            videoView.setTryTime(time);
            videoView.a(null,video);
            loadCover(videoId);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait clears fullscreen so the status bar shows, and landscape sets it to hide the
        // bar; other orientation values leave the flags unchanged.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            //移动除电池下面
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            //隐藏电池下面
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        videoView.d();
    }

    @Override
    protected void onStart() {
        super.onStart();
        videoView.e();
    }

    @Override
    public void onBackPressed() {
        // When the first check returns false, the key press ends here and the activity stays open;
        // super is reached only when that check returns true.
        if(!com.boredream.bdvideoplayer.c.a.a((Context) VideoPlayActivity.this)){
            if (!videoView.a()) {
                com.boredream.bdvideoplayer.c.a.a(VideoPlayActivity.this);
            }
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result to the Umeng share API so share flows started from this screen
        // receive their outcome.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the main thread for each posted EventBusModel; only type 2 is acted on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void PaySuccessGoToPage(EventBusModel eventBusModel) {
        if (eventBusModel == null) {
            return;
        }
        if (eventBusModel.getEvenBusType() ==2) {
            // For type 2 events the bundle must be non-null, since getString is called on it
            // directly.
            Bundle bundle = eventBusModel.getBundle();

            logInfo("视频购买成功");
            String type = bundle.getString("type");
            String url =  bundle.getString("url");

            // Only bundle type "1" acts, and the page reload also needs videoUrl, which is set
            // only on the type "10" launch path.
            if (StringUtils.isNotEmpty(type) && type.equals("1")){
                if (videoView!=null){
                    videoView.h();
                }
                if (webView!=null&&videoUrl!=null){
                    webView.loadUrl(videoUrl);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.f();
        webView.destroy();
        // Cleared after destroy so later event handlers, which check webView for null, skip the
        // page.
        webView = null;
        if (shareHelper != null) {
            shareHelper = null;
        }
        // These bitmaps are static in ShareUtils, so recycling them here affects every user of
        // ShareUtils; nulling them makes showShareDialog's null check fetch a fresh cover next
        // time.
        if (ShareUtils.loadedBitmap != null) {
            ShareUtils.loadedBitmap.recycle();
            ShareUtils.loadedBitmap = null;
        }
        if (ShareUtils.sharedBitmap != null) {
            ShareUtils.sharedBitmap.recycle();
            ShareUtils.sharedBitmap = null;
        }
    }
}
