package app.rxutils.usecase.executor.impl;

import app.rxutils.usecase.executor.PostExecutionThread;

import d.a.j0;

public class UiThread implements PostExecutionThread {

    public UiThread(){}

    @Override
    public j0 getScheduler() {
        return d.a.s0.d.a_2.b();
    }
}
