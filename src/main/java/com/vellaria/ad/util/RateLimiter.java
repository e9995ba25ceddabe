package com.vellaria.ad.util;

import android.os.SystemClock;

import androidx.collection.ArrayMap;

import java.util.concurrent.TimeUnit;

/**
 * 按 key 记录时间戳的限流器: a key may fetch (or show) again once its timeout has passed since it was
 * last recorded. The single-mode sibling of RateLimiterMultiMode, without the in-screen timer.
 */
public final class RateLimiter<KEY> implements Cloneable {

    protected ArrayMap<KEY, Long> timestamps; // 每个 key 最近一次记录的时间

    // 限制锁时间
    protected long timeout;

    public RateLimiter(long timeout, TimeUnit timeUnit) {
        timestamps = new ArrayMap<>();
        this.timeout = timeUnit.toMillis(timeout);
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Takes over the other limiter's timeout; the keys recorded here are kept.
     */
    public RateLimiter<KEY> merge(RateLimiter<KEY> limiter) {
        this.timeout = limiter.timeout;
        return this;
    }

    protected long now() {
        return SystemClock.uptimeMillis();
    }

    public synchronized void record(KEY key) {
        if (key == null) {
            return;
        }
        timestamps.put(key, now());
    }

    public synchronized void reset(KEY key) {
        timestamps.remove(key);
    }

    /**
     * True for a key never recorded, or recorded more than timeout ago.
     */
    public synchronized boolean shouldFetch(KEY key) {
        if (key == null) {
            return false;
        }
        Long timestamp = timestamps.get(key);
        if (timestamp == null) {
            return true;
        }
        return now() - timestamp > timeout;
    }

    /**
     * A limiter with the same timeout and no key recorded.
     */
    @Override
    public RateLimiter<KEY> clone() {
        return new RateLimiter<>(timeout, TimeUnit.MILLISECONDS);
    }
}
