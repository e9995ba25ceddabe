package app.rxutils;

import d.a.e1.b_2;
import d.a.h0;
import d.a.s0.d.a_2;

public class SchedulerTransformers {

    private static final h0 ioToMainTransformer = upstream -> upstream
            .I5(b_2.a())
            .a4(a_2.b());

    private static final h0 computationToMainTransformer = upstream -> upstream
            .I5(b_2.c())
            .a4(a_2.b());

    private static final h0 newThreadToMainTransformer = upstream -> upstream
            .I5(b_2.d())
            .a4(a_2.b());

    private static final h0 trampolineToMainTransformer = upstream -> upstream
            .I5(b_2.h())
            .a4(a_2.b());

    private static final h0 observeOnMainTransformer = upstream -> upstream
            .a4(a_2.b());

    public static <T> h0<T, T> ioToMain(){
        return ioToMainTransformer;
    }

    public static <T> h0<T, T> computationToMain(){
        return computationToMainTransformer;
    }

    public static <T> h0<T, T> newThreadToMain(){
        return newThreadToMainTransformer;
    }

    public static <T> h0<T, T> trampolineToMain(){
        return trampolineToMainTransformer;
    }

    public static <T> h0<T, T> observeOnMain(){
        return observeOnMainTransformer;
    }
}
