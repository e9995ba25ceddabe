/*
 * Thread-pool implementation of ThreadExecutor that runs use-case work on threads named android_0,
 * android_1 and so on.
 */
package app.rxutils.usecase.executor.impl;

import app.rxutils.usecase.executor.ThreadExecutor;

import io.reactivex.annotations.NonNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class JobExecutor implements ThreadExecutor {

    private final ThreadPoolExecutor threadPoolExecutor;

    /**
     * 一个简单的线程池执行器
     */
    public JobExecutor(){
        // With an unbounded queue, tasks beyond the 3 core threads wait in the queue instead of
        // starting extra threads, so at most 3 run at once.
        threadPoolExecutor = new ThreadPoolExecutor(3, 5, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), new JobThreadFactory());
    }

    @Override
    public void execute(@NonNull Runnable command) {
        threadPoolExecutor.execute(command);
    }

    private static class JobThreadFactory implements ThreadFactory {
        /**
         * Guarded by the synchronized newThread, so names stay unique even when the pool creates
         * threads concurrently.
         */
        private int threadCount = 0;

        @Override
        public synchronized Thread newThread(@NonNull Runnable runnable) {
            return new Thread(runnable, "android_"+threadCount++);
        }
    }
}
