// Stand-in for the BDVideoPlayer view: a VideoView with a row of text controls and a trial time limit.
package com.boredream.bdvideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.boredream.bdvideoplayer.b.c;
import com.ixrovex.rtaxhelp.Model.VideoInfoModle;

public class BDVideoView extends FrameLayout {
    private static final int CHECK_INTERVAL_MS = 500;

    private VideoView videoView;
    private TextView lockButton;
    private c listener;
    private int tryTime;
    private boolean locked;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // While playing: stop at the trial limit.
    private final Runnable trialCheck = new Runnable() {
        @Override
        public void run() {
            if (tryTime > 0 && videoView.getCurrentPosition() >= tryTime * 1000) {
                videoView.pause();
                if (listener != null) {
                    listener.c();
                }
                return;
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    public BDVideoView(Context context) {
        super(context);
        init(context);
    }

    public BDVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (listener != null) {
                    listener.a(what);
                }
                return true;
            }
        });

        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        addView(controls, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        addControl(controls, "返回", new Runnable() {
            @Override
            public void run() {
                listener.a();
            }
        });
        addControl(controls, "全屏", new Runnable() {
            @Override
            public void run() {
                listener.b();
            }
        });
        addControl(controls, "分享", new Runnable() {
            @Override
            public void run() {
                listener.e();
            }
        });
        lockButton = new TextView(context);
        lockButton.setText("锁定");
        lockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                locked = !locked;
                lockButton.setText(locked ? "解锁" : "锁定");
            }
        });
        controls.addView(lockButton);
    }

    // A control that does nothing while locked or with no listener.
    private void addControl(LinearLayout controls, String text, final Runnable action) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!locked && listener != null) {
                    action.run();
                }
            }
        });
        controls.addView(button);
    }

    /** Whether the controls are locked. */
    public boolean a() {
        return locked;
    }

    public void setOnVideoControlListener(c listener) {
        this.listener = listener;
    }

    /** Trial limit in seconds; 0 for none. */
    public void setTryTime(int seconds) {
        tryTime = seconds;
    }

    /** Plays the group's first video. The title is not shown. */
    public void a(String title, VideoInfoModle video) {
        play(video);
    }

    /** Plays a switched-to video. The title is not shown. */
    public void b(String title, VideoInfoModle video) {
        play(video);
    }

    private void play(VideoInfoModle video) {
        handler.removeCallbacks(trialCheck);
        videoView.setVideoPath(video.videoPath);
        videoView.seekTo(0);
        videoView.start();
        handler.postDelayed(trialCheck, CHECK_INTERVAL_MS);
        if (listener != null) {
            listener.d();
        }
    }

    /** The trial prompt was confirmed: back to the start, paused. */
    public void g() {
        handler.removeCallbacks(trialCheck);
        videoView.seekTo(0);
        videoView.pause();
    }

    /** Lifts the trial limit (bought). */
    public void h() {
        tryTime = 0;
    }

    /** Pause. */
    public void d() {
        handler.removeCallbacks(trialCheck);
        videoView.pause();
    }

    /** Resume. */
    public void e() {
        handler.removeCallbacks(trialCheck);
        videoView.start();
        handler.postDelayed(trialCheck, CHECK_INTERVAL_MS);
    }

    /** Release. */
    public void f() {
        handler.removeCallbacks(trialCheck);
        videoView.stopPlayback();
    }
}
