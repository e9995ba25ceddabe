/*
 * Runs a pausable countdown on an RxJava interval that ticks every second on the main thread. Each
 * tick reports to a Callback: start, a progress fraction, interval boundaries, pause, resume, end
 * and cancel. The public control methods mostly just set the state field and start or stop the
 * subscription, and the tick handler reads that state to fire the matching callbacks. Because of
 * that, a pause only takes effect on the next tick. Elapsed time grows by a fixed 1000 ms per
 * timing tick, not by measured wall time. After an end or a cancel, only the reset methods return
 * the timer to a state from which it can start again.
 */
package com.vellaria.ad.util;

import com.velritia.collagemaker.Labels;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class CustomTimer {
    /**
     * Elapsed time is counted by adding this value on each timing tick, so it matches the 1000 ms
     * period used in countdown.
     */
    private static final long COUNTDOWN_PERIOD_MILLIS = 1000;
    private static final int STATE_STARTING = 0;
    private static final int STATE_TIMING = 1;
    private static final int STATE_RESUMING = 2;
    private static final int STATE_PAUSING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_ENDED = 5;
    private static final int STATE_CANCELED = 6;


    /**
     * IDLE is the only state start accepts. SPECIAL is set only by resetSpecial, and start, pause
     * and resume all ignore it.
     */
    private static final int STATE_IDLE = -1;
    private static final int STATE_SPECIAL = -2;

    private String TAG = Labels.decode("", "");
    /**
     * Total duration and interval length, in milliseconds. Progress is elapsed time divided by the
     * total, and intervals are counted as elapsed time divided by the interval.
     */
    private long mCountdownMillis;
    private long mCountdownInterval;

    private final Callback mCallback;

    private Disposable disposable;

    private int state = STATE_IDLE;

    /**
     * Both counters are advanced only by handleTiming, and the reset methods and onCancel set them
     * back to zero.
     */
    private long passedTimeMillis;
    private int passedIntervalCount;

    /**
     * Callbacks that come from ticks run on the main thread. Those fired by cancel and finish run
     * on the caller's thread.
     */
    public interface Callback {
        void onStart();

        void onProgress(float p);

        void onPause();

        void onEnd();

        void onCancel();

        void onResume();

        void onInterval(int passIntervalCount, int numOfIntervals);


    }

    /**
     * Each method is empty, so a subclass overrides only the events it needs.
     */
    public static class CallbackAdapter implements Callback {

        @Override
        public void onStart() {

        }

        @Override
        public void onProgress(float p) {

        }

        @Override
        public void onEnd() {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onInterval(int passIntervalCount, int numOfIntervals) {

        }

        @Override
        public void onPause() {
        }
    }

    /**
     * The timer starts in IDLE and does nothing until start is called. The hash code is appended
     * to the tag to tell instances apart.
     */
    public CustomTimer(long millisInFuture, long countDownInterval, Callback callback) {
        mCountdownMillis = millisInFuture;
        mCountdownInterval = countDownInterval;
        mCallback = callback;
        TAG = TAG + hashCode();

    }

    private void countdown() {
        //在确定销毁的时候不会调用下面的事件，所以需要提前取消
        disposeIfNeed();

        // The zero initial delay makes the first tick fire at once, so onStart and a progress of 0
        // arrive immediately after start.
        disposable = Observable.interval(0L, 1000L, TimeUnit.MILLISECONDS).

                subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(aLong -> {
                    // PAUSED, ENDED, CANCELED, IDLE and SPECIAL fall through without any action.
                    switch (state) {
                        case STATE_STARTING:
                            state = STATE_TIMING;
                            onStart();
                            handleTiming();
                            break;
                        case STATE_RESUMING:
                            state = STATE_TIMING;
                            onResume();
                            handleTiming();
                            break;
                        // The tick that applies a pause does not advance elapsed time. onPause
                        // then disposes the subscription, so no further ticks arrive.
                        case STATE_PAUSING:
                            state = STATE_PAUSED;
                            onPause();
                            break;
                        case STATE_TIMING:
                            handleTiming();
                            break;
                    }
                });
    }

    private void disposeIfNeed() {
        if (null != disposable && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Worked example with 5000 ms total and 1000 ms interval: ticks at 0, 1000, … 5000 report
     * onInterval(0,5) through onInterval(5,5). At 5000 the fraction reaches 1, so onProgress(1)
     * and onEnd fire. That makes six timing ticks in all.
     */
    private void handleTiming() {

        float percent = passedTimeMillis * 1.f / mCountdownMillis;
        //先分发通知再刷新数据
        if (passedTimeMillis / mCountdownInterval >= passedIntervalCount) {
            // The interval count is rounded, so 5000 ms at a 2000 ms interval gives round(2.5) =
            // 3.
            int numOfIntervals = Math.round(mCountdownMillis * 1.f / mCountdownInterval);
            onInterval(passedIntervalCount, numOfIntervals);
            passedIntervalCount++;
        }
        // Once the end is reached the state becomes ENDED, and any tick that still arrives is
        // ignored.
        if (percent >= 1) {
            onProgress(1);
            onEnd();
            state = STATE_ENDED;
        } else {
            onProgress(percent);
        }
        new StringBuilder().append(Labels.decode("", ""))
                .append(passedTimeMillis).append(Labels.decode("", ""))
                .append(mCountdownMillis);
        // The increment happens after dispatch, so the first tick reports 0 and elapsed time stays
        // one period ahead of the last reported progress.
        passedTimeMillis += COUNTDOWN_PERIOD_MILLIS;
    }

    /**
     * Unlike onEnd, this clears both counters as well as stopping the ticks.
     */
    private void onCancel() {
        disposeIfNeed();
        passedTimeMillis = 0;
        passedIntervalCount = 0;
        if (null != mCallback) {
            mCallback.onCancel();
        }
    }


    private void onInterval(int passIntervalCount, int numOfIntervals) {
        if (null != mCallback) {
            mCallback.onInterval(passIntervalCount, numOfIntervals);
        }
    }

    /**
     * A later resume creates a fresh subscription through countdown.
     */
    private void onPause() {
        disposeIfNeed();
        if (null != mCallback) {
            mCallback.onPause();
        }
    }

    private void onProgress(float p) {
        if (null != mCallback) {
            mCallback.onProgress(p);
        }
    }

    private void onEnd() {
        disposeIfNeed();
        if (null != mCallback) {
            mCallback.onEnd();
        }
    }

    private void onResume() {
        if (null != mCallback) {
            mCallback.onResume();
        }
    }


    private void onStart() {
        if (null != mCallback) {
            mCallback.onStart();
        }
    }


    /**
     * Only a real end counts as finished; a canceled timer is not finished.
     */
    public boolean isFinished() {
        return state == STATE_ENDED;
    }

    /**
     * 取消讲度
     */
    public void cancel() {
        // A cancel that comes after an end or an earlier cancel fires no callback.
        if (state == STATE_ENDED || state == STATE_CANCELED) {
            return;
        }
        state = STATE_CANCELED;
        onCancel();
        Labels.decode("", "");
    }

    /**
     * 手动将进度强制完成
     */
    public void finish() {
        // Fires onProgress(1) and onEnd synchronously and leaves the counters as they were.
        if (state == STATE_ENDED || state == STATE_CANCELED) {
            return;
        }
        state = STATE_ENDED;
        onProgress(1);
        onEnd();
        Labels.decode("", "");
    }

    public int getCurInterval() {
        // Returns the intervals still left. With 5000/1000 and three intervals already reported,
        // it returns 2; after the end tick the count is 6, so it returns -1.
        int numOfIntervals = Math.round(mCountdownMillis * 1.f / mCountdownInterval);
        int leftIntervalCount = numOfIntervals - passedIntervalCount;
        return leftIntervalCount;
    }

    /**
     * @return STATE_STARTING = 0;
     * STATE_TIMING = 1;
     * STATE_RESUMING = 2;
     * STATE_ENDED = 5;
     * STATE_CANCELED = 6;（ 需要重新设置时间 调用 resetSpecial， reset，reset(timeMillis, interval)
     */
    public int getCurrentState() {
        // Besides the documented values, this can also return 3 (pausing), 4 (paused), -1 (idle)
        // or -2 (special).
        return state;
    }

    /**
     * Because of the increment after dispatch, this reads 1000 right after the first tick, even
     * though progress 0 was reported.
     */
    public long getPassedTime() {
        return passedTimeMillis;
    }

    public boolean isSpecail() {
        return state == STATE_SPECIAL;
    }

    /**
     * Only marks the pause; the subscription keeps running until the next tick applies it. Calls
     * made while idle or special have no effect.
     */
    public void pause() {
        if (state == STATE_ENDED || state == STATE_CANCELED) {
            return;
        }
        if (state == STATE_TIMING
                || state == STATE_STARTING
                || state == STATE_RESUMING) {
            state = STATE_PAUSING;
            Labels.decode("", "");
        }

    }

    /**
     * 重置间隔时间
     *
     * @param millisInFuture
     * @param interval
     */
    public void reset(long millisInFuture, long interval) {
        // Stops the ticks without firing any callback and returns to IDLE, so start can run again
        // with the new duration.
        state = STATE_IDLE;
        disposeIfNeed();
        passedTimeMillis = 0;
        passedIntervalCount = 0;
        mCountdownMillis = millisInFuture;
        mCountdownInterval = interval;
        new StringBuilder().append(Labels.decode("", ""))
                .append(millisInFuture).append(Labels.decode("", ""))
                .append(interval);

    }

    /**
     * Same as the two-argument reset but keeps the current duration and interval.
     */
    public void reset() {
        state = STATE_IDLE;
        disposeIfNeed();
        passedTimeMillis = 0;
        passedIntervalCount = 0;
        Labels.decode("", "");

    }

    /**
     * A timer in SPECIAL cannot be started, paused or resumed until one of the reset methods
     * returns it to IDLE.
     */
    public void resetSpecial() {
        state = STATE_SPECIAL;
        disposeIfNeed();
        passedTimeMillis = 0;
        passedIntervalCount = 0;
        Labels.decode("", "");
    }

    /**
     * Resuming from PAUSING before any tick has applied the pause makes countdown replace the
     * subscription. onResume then fires without a preceding onPause.
     */
    public void resume() {
        if (state == STATE_ENDED || state == STATE_CANCELED) {
            return;
        }
        if (state == STATE_PAUSED
                || state == STATE_PAUSING) {
            state = STATE_RESUMING;
            countdown();
            Labels.decode("", "");
        }

    }

    /**
     * Counters are kept, so the change applies from the next tick: with 3000 ms elapsed, setting
     * the total to 2000 gives a fraction of 1.5, and that tick ends the timer.
     */
    public void setParams(long millisInFuture, long interval) {
        mCountdownMillis = millisInFuture;
        mCountdownInterval = interval;
        new StringBuilder().append(Labels.decode("", ""))
                .append(millisInFuture).append(Labels.decode("", ""))
                .append(mCountdownInterval);
    }

    /**
     * 如果已经正在开始，在start不会重复计数
     */
    public void start() {
        // Calls made while the timer is already running are ignored; after an end or a cancel, a
        // reset is needed first.
        if (state == STATE_IDLE) {
            state = STATE_STARTING;
            countdown();
            Labels.decode("", "");
        }

    }

    /**
     * 手动将进度强制完成，下一次onTick将会触发onEnd
     */
    public void timeOver() {
        if (state == STATE_ENDED || state == STATE_CANCELED) {
            return;
        }
        // The next timing tick sees a fraction of 1 and ends the timer. While paused, nothing
        // happens until resume.
        passedTimeMillis = mCountdownMillis;
    }

}
