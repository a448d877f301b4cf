/*
 * Plays a video group together with a companion web page. For type "10" it loads the page URL into
 * a WebView and fetches the group's video data (request id 1000), handing both to a VideoLayout.
 * The scroll callback sets window brightness and the fling callback sets music volume, each
 * relative to a baseline captured on long press, with a ShowChangeLayout indicator. Rotation
 * switches between a 230dp portrait player and a full-screen landscape one, and Back leaves full
 * screen first. It subscribes to EventBus in initViews so that a type 2 payment-finished event can
 * unlock playback and reload the page.
 */
package com.ixrovex.rtaxhelp.JS;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.CustomView.ScreenBrightnessReader;
import com.ixrovex.rtaxhelp.CustomView.ShowChangeLayout;
import com.ixrovex.rtaxhelp.CustomView.VideoLayout;
import com.ixrovex.rtaxhelp.Model.EventBusModel;
import com.ixrovex.rtaxhelp.Model.ResponseModel;
import com.ixrovex.rtaxhelp.Model.Video1Model;
import com.ixrovex.rtaxhelp.Model.Video4Model;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.DensityUtils;
import com.ixrovex.rtaxhelp.Utils.OrientationHelper;
import com.ixrovex.rtaxhelp.Utils.ScreenUtils;
import com.ixrovex.rtaxhelp.Utils.StringUtils;
import com.ixrovex.rtaxhelp.gesture.GestureListener;
import com.ixrovex.rtaxhelp.network.UrlBuilder;
import com.umeng.socialize.UMShareAPI;

import okhttp.okhttputils.OkHttpUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoActivity extends BaseActivity implements GestureListener {
    //播放控件
    private VideoLayout videoLayout;

    private WebView videoWebView;

    private ShowChangeLayout changeLayout;


    /**
     * Brightness baseline in 0..1 that scroll deltas are added to; it may hold
     * BRIGHTNESS_OVERRIDE_NONE (-1) until a long press replaces it with the system value.
     */
    private float screenBrightness = 1.0f;


    private AudioManager audioManager;
    private ScreenBrightnessReader brightnessController;//屏幕亮度操作类
    private Window window;
    private WindowManager.LayoutParams windowParams;
    /**
     * Music stream maximum; also the divisor that turns player height into pixels per volume step.
     */
    private int maxVolume = 0;
    /**
     * Music volume captured at the last long press, the base that fling deltas are added to.
     */
    private int oldVolume = 0;
    private int volumeBase = 0;
    private int savedVolume = 0;

    /**
     * Page URL from the intent, reloaded after a successful payment.
     */
    private String videoUrl;


    @Override
    public int getLayoutId() {
        return R.layout.activity_video_layout;
    }

    @Override
    public String getTitleText() {
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void initViews() {
        registerEventBus(this);
        setStatusBarStyle(this, true, false);

        videoLayout = (VideoLayout) findViewById(R.id.videolayout);
        videoWebView = (WebView) findViewById(R.id.video_webview);//下方webview
        initWebSettings(videoWebView, false);
        changeLayout = (ShowChangeLayout) findViewById(R.id.scl);

        // Only type "10" loads content, and the intent must carry extras. The same URL goes to the
        // WebView and to loadVideoGroup, while the group id selects the videos.
        if (getIntent().getExtras().getString("type") != null) {
            if (getIntent().getExtras().getString("type").equals("10")) {
                videoUrl = getIntent().getExtras().getString("videourl");
                logInfo("视频下方便网页===" + videoUrl);
                String videoGroupId = getIntent().getExtras().getString("groupid");

                videoWebView.loadUrl(videoUrl);

                loadVideoGroup(videoUrl, videoGroupId);
            }
        }
        videoLayout.setVideoGestureListener(this);
        videoLayout.setPay(false);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 获取系统最大音量

        brightnessController = new ScreenBrightnessReader(this);
        window = getWindow();
        windowParams = window.getAttributes();

        // Initial baseline taken from the window attributes, which onScroll adjusts and writes
        // back.
        screenBrightness = windowParams.screenBrightness;

        orientationHelper = OrientationHelper.getInstance(getApplicationContext());
        videoLayout.setScreenSwitch(orientationHelper);
        /**
         * 下方加个网页控件  网页加载完成后 再传递给videoLayout
         * */
        videoWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();//证书校验失败时不继续加载
            }

            // The WebView is handed to videoLayout only after its page has loaded, and only if
            // onDestroy has not yet cleared either view.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (videoLayout != null && videoWebView != null) {
                    videoLayout.setWebView(videoWebView);//将页面传到videoLayout中  逻辑处理
                }
            }
        });


    }

    private OrientationHelper orientationHelper;
    private boolean isFullScreen;

    /**
     * Orientation listening runs only between onStart and onStop, so rotation is not tracked while
     * the activity is hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (orientationHelper != null) {
            orientationHelper.startListening(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (orientationHelper != null) {
            orientationHelper.stopListening();
        }
    }

    /**
     * A new intent of type "20" carries Video4Model JSON: the page's ocCallJSFunction is invoked,
     * and the player receives the new data and video id without the activity being recreated.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras().getString("type") != null) {
            if (intent.getExtras().getString("type").equals("20")) {
                Video4Model video4Model = JSON.parseObject(intent.getExtras().getString("data"), Video4Model.class);
                if (videoWebView != null) {
                    videoWebView.loadUrl("javascript:ocCallJSFunction()");
                }
                if (video4Model != null) {
                    videoLayout.setDatas(video4Model);
                    videoLayout.setVideoId(video4Model.getVideo_id());
                }
            }
        }
    }

    /**
     * Reacts to the type 2 event posted by PayActivity after payment; for order type "1" it marks
     * the player as paid and reloads the page. Other order types and the url entry are not acted
     * on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void PaySuccessGoToPage(EventBusModel model) {
        if (model == null) {
            return;
        }

        if (model.getEvenBusType() == 2) {//支付成功该界面刷新
            Bundle bundle = model.getBundle();
            logInfo("视频购买成功");
            String type = bundle.getString("type");
            bundle.getString("url");
            if (StringUtils.isNotEmpty(type)) {

                if (type.equals("1")) {//视频支付成功后可以播放
                    if (videoLayout != null) {
                        videoLayout.setPay(true);
                    }
                    if(videoWebView != null && videoUrl != null) {
                        videoWebView.loadUrl(videoUrl);
                    }
                }
            }
        }
    }

    /**
     * Appends the group id and session key to the query path and sends a GET whose reply returns
     * to handleResponse with id 1000.
     */
    private void loadVideoGroup(String url, String groupId) {
        String videoUrl = UrlBuilder.buildUrl("videoGroup/queryVideoGroupVideo?video_group_id=") + groupId + "&ckey=" + SessionPrefs.getInstance().getCkey();

        OkHttpUtils.get().url(videoUrl).tag(this).id(1000).build().execute(new HttpCallback(true, "正在获取数据"));
    }

    /**
     * Each successful reply is parsed as video group data, since this activity issues only that
     * one request.
     */
    @Override
    public void handleResponse(ResponseModel response, int requestCode) {
        super.handleResponse(response, requestCode);
        if (response.isSuc()) {
            logInfo("获取视频数据===" + response.toString());

            parseVideoData(response.getData());
        }
    }

    /**
     * Empty data or a null parse result leaves the player unchanged.
     */
    private void parseVideoData(String data) {
        if (StringUtils.isNotEmpty(data)) {
            Video1Model video1Model = JSON.parseObject(data, Video1Model.class);
            if (video1Model != null) {
                if (videoLayout != null) {
                    videoLayout.setData(video1Model);
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Playback resumes and pauses with the activity lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (videoLayout != null) {
            videoLayout.resumePlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoLayout != null) {
            videoLayout.pausePlayback();
        }
    }

    @Override
    public void onRequestRetry(int requestCode) {
        super.onRequestRetry(requestCode);
    }

    /**
     * Portrait gives a player as wide as the screen and 230dp tall, and leaves full-screen mode;
     * landscape fills the screen's width and height with FLAG_FULLSCREEN. isFullScreen records the
     * choice for the back key. Relies on orientationHelper having been set in initViews.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (orientationHelper.isPortrait()) {//竖屏时退出全屏
            videoLayout.setFullStatus(false);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth(this),
                    DensityUtils.dp2px(this, 230.0f));
            videoLayout.setLayoutParams(params);
            isFullScreen = false;
        } else {//横屏时全屏显示
            videoLayout.setFullStatus(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ScreenUtils.getScreenWidth(this),
                    ScreenUtils.getScreenHeight(this));
            videoLayout.setLayoutParams(params);
            isFullScreen = true;
        }
    }

    @Override
    public void onDown(MotionEvent e) {

    }

    @Override
    public void onUp(MotionEvent e) {
    }

    @Override
    public void onPinch(MotionEvent e, MotionEvent e1, float x, float y) {

    }

    /**
     * The difference between the two events' Y, as a fraction of player height, is added to the
     * baseline. Example: baseline 0.4 and player height 600px, with the first event 150px below
     * the second, gives 0.4 + 150/600 = 0.65, shown as 65. The result is clamped to 0..1 before it
     * is written to the window.
     */
    @Override
    public void onScroll(MotionEvent e, MotionEvent e1, float x, float y) {
        Log.d(logTag, "onBrightnessGesture: old" + screenBrightness);
        float value = ((e.getY() - e1.getY()) / videoLayout.getHeight());
        float newBrightness = screenBrightness + value;
        Log.d(logTag, "onBrightnessGesture: new" + newBrightness);

        if (newBrightness < 0)
            newBrightness = 0.0f;
        else if (newBrightness > 1)
            newBrightness = 1.0f;

        windowParams.screenBrightness = newBrightness;
        window.setAttributes(windowParams);
        changeLayout.setProgress((int) (newBrightness * 100));
        changeLayout.setImageResource(R.mipmap.brightness_w);
        changeLayout.show();
    }

    /**
     * Pixels per step are player height divided by maxVolume in integer division. Example: height
     * 600 and max 15 give 40px per step; a 120px difference with base 5 gives 5 + 3 = 8, clamped
     * to 0..max, shown as 8/15 = 53 percent with the higher-volume icon.
     */
    @Override
    public void onFling(MotionEvent e, MotionEvent e1, float x, float y) {
        Log.d(logTag, "onVolumeGesture: oldVolume " + oldVolume);
        //每单位音量对应的像素数
        int value = videoLayout.getHeight() / maxVolume;
        int newVolume = (int) ((e.getY() - e1.getY()) / value + oldVolume);
        if (newVolume < 0)
            newVolume = 0;
        else if (newVolume > maxVolume)
            newVolume = maxVolume;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_PLAY_SOUND);

        Log.d(logTag, "onVolumeGesture: value" + value);
        Log.d(logTag, "onVolumeGesture: newVolume " + newVolume);

        int percent = (int) (newVolume / Float.valueOf(maxVolume) * 100);

        // Icon thresholds: 50 percent or more uses the higher icon, 1 to 49 the lower icon, and 0
        // the muted icon.
        if (percent >= 50) {
            changeLayout.setImageResource(R.mipmap.volume_higher_w);
        } else if (percent > 0) {
            changeLayout.setImageResource(R.mipmap.volume_lower_w);
        } else {
            changeLayout.setImageResource(R.mipmap.volume_off_w);
        }
        changeLayout.setProgress(percent);
        changeLayout.show();
    }

    /**
     * Snapshots the current music volume and window brightness as the bases for later drags. When
     * no override is set, the system brightness is scaled from 0..255, so 128 becomes about 0.5.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        savedVolume = volumeBase;
        oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        screenBrightness = windowParams.screenBrightness;
        if (screenBrightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            screenBrightness = (float) brightnessController.getBrightness() / 255;
        }
    }

    @Override
    public void onDoubleTap(MotionEvent e) {

    }


    /**
     * In full screen, Back only rotates to portrait and consumes the key; otherwise event
     * subscriptions are dropped before the normal back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isFullScreen) {
                if (orientationHelper != null) {
                    orientationHelper.toPortrait();
                }
                return true;
            }
            unregisterEvents();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the share library so that its callbacks can complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Releases the player and clears references; the orientation helper is only dereferenced here,
     * because its listening already stopped in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoWebView = null;

        if (videoLayout != null) {
            videoLayout.releasePlayer();
            videoLayout = null;
        }
        if (orientationHelper != null) {
            orientationHelper = null;
        }
    }


}
