/*
 * Throttles work per key by keeping, for each key, the uptime at which it was last recorded and
 * allowing a fetch only after the lock timeout has passed since then and a single shared in-screen
 * CustomTimer reports finished. record(key) stamps the key and restarts that one timer, so all
 * keys share the same in-screen countdown. The pause, resume, reset and start methods each forward
 * to that timer, and merge copies another limiter's durations into this one.
 */
package com.vellaria.ad.util;

import android.os.SystemClock;

import androidx.collection.ArrayMap;

import com.velritia.collagemaker.Labels;

import java.util.concurrent.TimeUnit;

/**
 * 按 key 记录时间戳的限流器，同时配合一个屏幕内计时器
 */
@SuppressWarnings("ALL")
public final class RateLimiterMultiMode<KEY> implements Cloneable {
    private String TAG = Labels.decode("", "");
    /**
     * Values come from SystemClock.uptimeMillis, which does not advance in deep sleep and restarts
     * at boot, so they only compare with other now() readings in the same boot.
     */
    protected ArrayMap<KEY, Long> timestamps; // 每个 key 最近一次记录的时间

    private CustomTimer customTimer;

    private long timerInterval = 1000L;

    // inscreen 计时器
    private long inScreenTimeout = 0L;

    // 限制锁时间
    protected long timeout = 0;

    /**
     * Both durations are converted with the same unit; the timer gets the in-screen duration, a
     * 1000 ms tick and an adapter that overrides nothing.
     */
    public RateLimiterMultiMode(long inScreenMillseconds, long timeout, TimeUnit timeUnit){
        timestamps = new ArrayMap<>();
        this.timeout = timeUnit.toMillis(timeout);
        inScreenTimeout = timeUnit.toMillis(inScreenMillseconds);
        customTimer = new CustomTimer(inScreenTimeout, timerInterval, new CustomTimer.CallbackAdapter() {
        });
    }

    public long getInScreenTimeout() {
        return inScreenTimeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public boolean isTimerSpecial(){
        if (customTimer != null){
            return customTimer.isSpecail();
        }
        return false;
    }

    /**
     * Only durations are copied: recorded timestamps stay, and the existing timer is
     * re-parameterised, not recreated. Returns this for chaining.
     */
    public RateLimiterMultiMode<KEY> merge(RateLimiterMultiMode<KEY> limiter){
        this.timeout = limiter.timeout;
        this.inScreenTimeout = limiter.inScreenTimeout;
        if (customTimer != null){
            customTimer.setParams(inScreenTimeout, timerInterval);
        }
        return this;
    }

    protected long now() {
        return SystemClock.uptimeMillis();
    }

    public void pauseTimer(){
        if (customTimer != null){
            customTimer.pause();
        }
    }

    /**
     * Null keys are ignored; otherwise the timer is reset before it is started so every record
     * begins a full in-screen countdown.
     */
    public synchronized void record(KEY key) {
        if (key == null) {
            return;
        }
        timestamps.put(key, now());
        resetTimer();
        startTimer();
    }

    /**
     * Back-dates the key to now + (timestamp − timeout), so timestamp acts as the remaining wait;
     * e.g. timeout 60000 and timestamp 20000 store now − 40000, which passes the lock after 20000
     * ms more. The timer is left alone here.
     */
    public synchronized void record(KEY key, long timestamp) {
        if (key == null) {
            return;
        }
        long left = timestamp - timeout;
        long time = now() + left;
        timestamps.put(key, time);
    }

    public synchronized void reset(KEY key) {
        timestamps.remove(key);
    }

    public void resetTimer(){
        if (customTimer != null){
            customTimer.reset();
        }
    }

    public void resetTimerToSpecial(){
        if (customTimer != null){
            customTimer.resetSpecial();
        }
    }

    public void resumeTimer(){
        if (customTimer != null){
            customTimer.resume();
        }
    }

    public synchronized boolean shouldFetch(KEY key) {
        if (key == null) {
            return false;
        }

        // A key never recorded, or removed by reset, may fetch at once without consulting the
        // timer.
        Long timestamp = timestamps.get(key);
        if (timestamp == null) {
            return true;
        }
        long now = now();
        Labels.decode("", "");
        new StringBuilder().append(TAG).append(Labels.decode("", "")).append(key)
                .append(Labels.decode("", "")).append(now)
                .append(Labels.decode("", "")).append(timestamp)
                .append(Labels.decode("", "")).append(now - timestamp.longValue())
                .append(Labels.decode("", ""))
                .append(customTimer.getPassedTime()).append(Labels.decode("", ""))
                .append(customTimer.getCurrentState());
        // The comparison is strict, so with timeout 0 a key recorded in the same millisecond is
        // still blocked.
        return now - timestamp > timeout && customTimer.isFinished();
    }

    public void startTimer(){
        if (customTimer != null){
            customTimer.start();
        }
    }

    @Override
    public RateLimiterMultiMode<KEY> clone(){
        // Copies only the durations; the clone starts with an empty map and its own new timer.
        return new RateLimiterMultiMode<>(inScreenTimeout, timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Keeps this limiter's in-screen duration but takes the lock timeout from the given
     * RateLimiter, treated as milliseconds.
     */
    public RateLimiterMultiMode<KEY> clone(RateLimiter<KEY> notifyRateLimiter) {
        long timeout = notifyRateLimiter.getTimeout();
        return new RateLimiterMultiMode<>(inScreenTimeout, timeout, TimeUnit.MILLISECONDS);
    }
}
