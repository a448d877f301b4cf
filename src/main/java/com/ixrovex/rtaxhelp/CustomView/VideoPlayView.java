/*
 * A VideoView that fills the space its parent offers, plays a video from a URL and can download an
 * image to use as its background. setBackgroundIcon fetches the image on an OkHttp worker thread
 * and posts the bytes to a Handler. The Handler's handleMessage then decodes them and applies them
 * on the handler's own thread. The Handler exists only once the view is inflated from XML. release
 * clears it and drops pending messages, so downloads that finish after release are discarded.
 */
package com.ixrovex.rtaxhelp.CustomView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.VideoView;

import com.ixrovex.rtaxhelp.Utils.StringUtils;
import com.ixrovex.rtaxhelp.Utils.ToastUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 自定义播放视频的view
 */

public class VideoPlayView extends VideoView implements Handler.Callback{

    private Context context;
    private Handler handler;
    private int startPosition = 0;
    private int stopPosition = 0;

    public VideoPlayView(Context context) {
        super(context);
        this.context = context;
    }

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public VideoPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void release(){
        if(context != null){
            context = null;
        }
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the video's size. getDefaultSize with 0 takes the size from the spec for EXACTLY
        // and AT_MOST, and gives 0 only when UNSPECIFIED.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initHandler();
    }

    private void initHandler(){
        // Bound to the looper of the thread that inflates the view, so handleMessage runs there
        // rather than on OkHttp's thread.
        handler = new Handler(this);
    }

    public void setUrl(String url){
        Log.e("VideoPlayView","设置了url");
        if(StringUtils.isNotEmpty(url)){
            setVideoURI(Uri.parse(url));
        } else {
            ToastUtils.show(context,"视频地址空");
        }
    }

    public void setBackgroundIcon(String url){
        if(StringUtils.isEmpty(url)){
            // An empty URL clears the background instead of fetching.
            setBackgroundResource(0);
        } else {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new Callback() {
                // Failures are ignored, leaving the current background as it is.
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Reads the whole image into memory before handing it over.
                    byte[] data = response.body().bytes();
                    // the view may have been released or never inflated
                    Handler target = handler;
                    if (target == null) {
                        return;
                    }
                    Message message = target.obtainMessage();
                    message.obj = data;
                    target.sendMessage(message);
                }
            });
        }
    }

    public void play(){
        start();
    }

    public void pausePlayback(){
        pause();
    }

    @Override
    public boolean handleMessage(Message msg) {
        try {
            byte[] data = (byte[]) msg.obj;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data,0,data.length);
            Drawable drawable = new BitmapDrawable(bitmap);
            setBackground(drawable);
        } catch (NullPointerException e){
            e.printStackTrace();
        } catch (OutOfMemoryError e){
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
}
