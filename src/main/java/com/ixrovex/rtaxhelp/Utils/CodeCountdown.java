/*
 * Runs a one-second countdown on a TextView, which stays unclickable until the count ends. The
 * constructor starts a Timer whose background task lowers remainingSeconds and posts message 0 or
 * 1 to a main-looper Handler, and only that Handler touches the view: 0 shows the seconds left and
 * 1 makes the button clickable again and sets its label. stop() cancels the timer and the task at
 * any point and sets the count to 0.
 */
package com.ixrovex.rtaxhelp.Utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class CodeCountdown {

    private TextView button, altButton;

    private CountdownTask task;

    private Timer timer;

    private boolean counting;

    private int remainingSeconds = 180;

    public CodeCountdown(TextView button) {
        this.button = button;
        timer = new Timer();
        this.button.setClickable(false);
        task = new CountdownTask();
        // A delay of 0 makes the first tick run at once, and it decrements before posting, so the
        // view first shows 179s rather than 180s.
        timer.schedule(task, 0, 1000);
    }

    /**
     * Timer threads must not touch views, so every text and clickable change is posted here and
     * runs on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (button == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    button.setText(remainingSeconds + "s");
                    break;
                case 1:
                    counting = false;
                    button.setClickable(true);
                    button.setText("获取验证码");
                    if (altButton != null) {
                        altButton.setClickable(true);
                    }
                    break;
            }
        }
    };

    private class CountdownTask extends TimerTask {
        @Override
        public void run() {
            if (button == null || handler == null || timer == null) {
                return;
            }
            remainingSeconds--;
            counting = true;
            // Ticks that leave 1 to 179 post the count; the tick that brings the count to 0 or
            // below takes the else branch and ends the run.
            if (remainingSeconds != 0 && remainingSeconds >= 0) {
                handler.sendEmptyMessage(0);
            } else {
                // Both the Timer and this task are cancelled so no more ticks run; the count is
                // then set to 30 and message 1 makes the button clickable again.
                timer.cancel();
                cancel();

                remainingSeconds = 30;
                handler.sendEmptyMessage(1);
            }
        }
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        remainingSeconds = 0;
    }
}
