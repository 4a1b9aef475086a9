/*
 * Runs one process-wide countdown that reports each remaining second, and then the finish, to a
 * listener. start sets the shared count and schedules a CountdownTask on a fresh daemon Timer. The
 * task lowers the count on the timer thread and posts message 0 or 1 to the handler. The handler
 * then calls the listener on the thread whose looper it bound to. A listener must be set before
 * start, because the handler calls it without a null check.
 */
package com.tortelix.dicall.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {

    /**
     * 计时器
     */
    private Timer timer;
    private TimerTask task;
    /**
     * 剩余的时间
     */
    private volatile long remainingSeconds;
    /**
     * 监听器
     */
    private CountdownListener listener;

    private static CountdownTimer instance;

    /**
     * Lazily creates the single instance; the handler field is built with it, so the first call
     * must come from a thread that has a Looper.
     */
    public static CountdownTimer getInstance() {
        if (instance == null) {
            instance = new CountdownTimer();
        }
        return instance;
    }

    public void setListener(CountdownListener listener) {
        this.listener = listener;
    }


    /**
     * Cancels any running timer and task before scheduling new ones, so a restart never leaves two
     * countdowns; example: start(3) reports 3 at once, then 2 and 1 a second apart, then onFinish
     * at the third second.
     */
    public synchronized void start(long seconds) {
        remainingSeconds = seconds;
        if (timer != null) {
            timer.cancel();
        }
        if (task != null) {
            task.cancel();
        }

        task = new CountdownTask();
        timer = new Timer(true);
        timer.schedule(task, 1000, 1000);
        // 开始计时
        handler.sendEmptyMessage(0);
    }

    /**
     * 更新信息
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // The listener gets remainingSeconds as it is when the message is handled, not as
                // it was when the message was sent.
                case 0:
                    listener.onTick(remainingSeconds);
                    break;

                case 1:
                    // timer finished
                    listener.onFinish();
                    break;

            }
        }
    };

    private class CountdownTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the timer thread and reports through the handler; at zero or below, both
            // timer and task stop and message 1 signals the finish. A task that a later start
            // replaced does nothing.
            synchronized (CountdownTimer.this) {
                if (task != this) {
                    return;
                }
                remainingSeconds--;
                if (remainingSeconds <= 0) {
                    timer.cancel();
                    task.cancel();
                    handler.sendEmptyMessage(1);
                } else {
                    handler.sendEmptyMessage(0);
                }
            }
        }

    }

    public interface CountdownListener {
        void onTick(long secondsUntilFinished);

        void onFinish();
    }
}
