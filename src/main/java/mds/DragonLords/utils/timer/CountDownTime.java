/*
 * A reusable countdown: call setTime and setInterval, then startTimer, which reads both at that
 * moment. For example, 30000 and 1000 tick about every second with the milliseconds left and
 * finish after 30 s. isRunning holds from startTimer until the finish or stopTimer.
 */
package mds.dragonlords.utils.timer;

import android.os.CountDownTimer;

/**
 * A countdown of setTime milliseconds that ticks every setInterval milliseconds on the main thread.
 */
public abstract class CountDownTime {

    private long time;
    private long interval;
    private CountDownTimer countDownTimer;

    public void setTime(long time) {
        this.time = time;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void startTimer() {
        // Cancels any countdown still running, so two never tick at once.
        stopTimer();
        countDownTimer = new CountDownTimer(time, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                onTimerTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // Cleared before onTimerFinish, so isRunning is false inside it and a startTimer
                // called from there keeps its new timer.
                countDownTimer = null;
                onTimerFinish();
            }
        }.start();
    }

    public void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public boolean isRunning() {
        return countDownTimer != null;
    }

    public abstract void onTimerTick(long duration);

    public abstract void onTimerFinish();
}
