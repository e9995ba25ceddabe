/*
 * Post-execution scheduler choice that makes use cases deliver their results on the Android main
 * thread.
 */
package app.rxutils.usecase.executor.impl;

import app.rxutils.usecase.executor.PostExecutionThread;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class UiThread implements PostExecutionThread {

    public UiThread(){}

    @Override
    public Scheduler getScheduler() {
        return AndroidSchedulers.mainThread();
    }
}
