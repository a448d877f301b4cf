/*
 * Wraps a VideoPlayView and adds a cover image, a full-screen toggle, a trial-time limit and
 * gesture forwarding. onFinishInflate looks up the child views, wires their listeners and starts a
 * check that reposts itself every 500 ms and pauses unpaid playback once the trial length has
 * passed; releasePlayer stops that loop and the player. setDatas starts a video and marks a
 * watch-history call as pending. That call runs through the WebView as soon as a video has started
 * and setWebView has supplied the page, in whichever order they arrive.
 */
package com.ixrovex.rtaxhelp.CustomView;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrovex.rtaxhelp.Model.Video1Model;
import com.ixrovex.rtaxhelp.Model.Video4Model;
import com.ixrovex.rtaxhelp.R;
import com.ixrovex.rtaxhelp.Utils.OrientationHelper;
import com.ixrovex.rtaxhelp.gesture.GestureListener;

import java.util.List;

/**
 * 视频播放区域：VideoPlayView 播放、试看限制、全屏按钮，触摸手势交给 GestureListener
 */
public class VideoLayout extends RelativeLayout {

    private VideoPlayView playView;
    private TextView fullScreenView;
    private GestureDetector gestureDetector;
    private GestureListener gestureListener;
    private OrientationHelper orientationHelper;
    private WebView webView;
    /**
     * Set through setPay; while it is false, trialCheck enforces tryTime.
     */
    private boolean pay;
    /**
     * Trial length in seconds, taken from Video4Model.play_time; 0 or less turns the limit off.
     */
    private int tryTime;
    /**
     * True from setDatas until the history script has run, so the script runs once per started
     * video whether the video or the WebView comes first.
     */
    private boolean historyPending;
    private String videoId;

    /**
     * 播放中每 500ms 检查一次试看时长，未购买时到时暂停
     */
    private final Runnable trialCheck = new Runnable() {
        @Override
        public void run() {
            // Converts seconds to the player's milliseconds. Example: tryTime 30 pauses once the
            // position reaches 30000.
            if (!pay && tryTime > 0 && playView.getCurrentPosition() >= tryTime * 1000) {
                playView.pausePlayback();
            }
            // Reposts itself on every run, including after a pause, so resuming past the limit is
            // paused again within 500 ms. It keeps running until releasePlayer removes it.
            postDelayed(this, 500);
        }
    };

    public VideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        playView = (VideoPlayView) findViewById(R.id.videoplayview);
        fullScreenView = (TextView) findViewById(R.id.video_fullscreen_textview);
        // 封面只在视频准备好之前显示
        playView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                playView.setBackgroundIcon(null);
            }
        });
        fullScreenView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before setScreenSwitch has been called, the button does nothing.
                if (orientationHelper == null) {
                    return;
                }
                // Chooses the direction from the current configuration, so each tap flips between
                // portrait and landscape.
                if (orientationHelper.isPortrait()) {
                    orientationHelper.toLandscape();
                } else {
                    orientationHelper.toPortrait();
                }
            }
        });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // GestureDetector delivers the later scroll, fling and long-press callbacks of a
                // touch only if onDown returns true.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent start, MotionEvent end, float distanceX, float distanceY) {
                // 竖直拖动调亮度
                if (gestureListener != null && Math.abs(distanceY) > Math.abs(distanceX)) {
                    gestureListener.onScroll(start, end, distanceX, distanceY);
                }
                // Consumes the scroll even when nothing was forwarded, so a parent view does not
                // receive it.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (gestureListener != null) {
                    gestureListener.onFling(start, end, velocityX, velocityY);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (gestureListener != null) {
                    gestureListener.onLongPress(e);
                }
            }
        });
        // Starts the trial check once the child views exist; it runs for the view's lifetime until
        // releasePlayer.
        post(trialCheck);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes only to the detector, so all touch handling here happens through its
        // callbacks.
        return gestureDetector.onTouchEvent(event);
    }

    public void setVideoGestureListener(GestureListener listener) {
        gestureListener = listener;
    }

    /**
     * 已购买时不再限制试看
     */
    public void setPay(boolean pay) {
        this.pay = pay;
    }

    public void setScreenSwitch(OrientationHelper helper) {
        orientationHelper = helper;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
        // Runs a history call that setDatas left pending because no page was available yet.
        saveVideoHistory();
    }

    /**
     * 播放分组的第一个视频
     */
    public void setData(Video1Model model) {
        // A missing page list, or a null or empty element list, leaves the player untouched;
        // otherwise only the first video plays.
        if (model.getPageList() == null) {
            return;
        }
        List<Video4Model> videos = model.getPageList().getElements();
        if (videos != null && !videos.isEmpty()) {
            setDatas(videos.get(0));
        }
    }

    public void setDatas(Video4Model video) {
        // tryTime is set before play, so the trial check applies the new limit from its next run.
        tryTime = video.getPlay_time();
        playView.setBackgroundIcon(video.getVideo_cover());
        playView.setUrl(video.getCloud_url());
        playView.play();
        // Set just before the attempt, so the call stays pending only when no WebView has been set
        // yet.
        historyPending = true;
        saveVideoHistory();
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void resumePlayback() {
        playView.play();
    }

    public void pausePlayback() {
        playView.pausePlayback();
    }

    public void setFullStatus(boolean full) {
        fullScreenView.setText(full ? "退出全屏" : "全屏");
    }

    public void releasePlayer() {
        // Removes the trial check first, so it cannot reach the player after release.
        removeCallbacks(trialCheck);
        playView.stopPlayback();
        playView.release();
    }

    /**
     * 视频开始播放后通知网页保存观看记录（网页加载完成后才能调用）
     */
    private void saveVideoHistory() {
        // Clears the flag before calling, so the script runs at most once per setDatas. The null
        // callback discards the script's result, and evaluateJavascript has to run on the UI
        // thread.
        if (historyPending && webView != null) {
            historyPending = false;
            webView.evaluateJavascript("javascript:saveVideoHistoryForApp()", null);
        }
    }
}
