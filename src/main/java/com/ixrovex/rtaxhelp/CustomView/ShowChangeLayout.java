/*
 * Shows an overlay made of a centre image and a progress bar. The overlay starts hidden, appears
 * on show(), and hides itself duration milliseconds after the most recent show() through a posted
 * HideRunnable.
 */
package com.ixrovex.rtaxhelp.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.ixrovex.rtaxhelp.R;

public class ShowChangeLayout extends RelativeLayout {

    private HideRunnable hideTask;
    /**
     * Display time in milliseconds, 1000 unless setDuration changes it.
     */
    private int duration = 1000;
    private ImageView centerImage;
    private ProgressBar progressBar;

    public ShowChangeLayout(Context context) {
        super(context);
        initView(context);
    }

    public ShowChangeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }


    private void initView(Context context){
        LayoutInflater.from(context).inflate(R.layout.show_change_layout,this);
        centerImage = (ImageView) findViewById(R.id.iv_center);
        progressBar = (ProgressBar) findViewById(R.id.pb);
        hideTask = new HideRunnable();
        setVisibility(GONE);
    }

    public void show(){
        setVisibility(VISIBLE);
        // Removing the pending hide first restarts the countdown: with 1000 ms, calls at 0 ms and
        // 600 ms keep the view visible until 1600 ms.
        removeCallbacks(hideTask);
        postDelayed(hideTask,duration);
    }

    public void setProgress(int progress){
        progressBar.setProgress(progress);
        Log.d("gesturetest","setProgress: "+progress);
    }

    /**
     * Affects only later show() calls; a hide that is already posted keeps its original delay.
     */
    public void setDuration(int millis){
        duration = millis;
    }


    public void setImageResource(int resId){
        centerImage.setImageResource(resId);
    }


    private class HideRunnable implements Runnable{

        @Override
        public void run() {
            setVisibility(RelativeLayout.GONE);
        }
    }
}
