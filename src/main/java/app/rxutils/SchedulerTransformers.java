/*
 * Supplies shared transformers, for use with compose(), that move an Observable's subscription
 * onto an RxJava scheduler and deliver its emissions on the Android main thread. Each transformer
 * is a single raw-typed instance, and the generic factory methods return that same object for any
 * element type, which works because the transformers never touch the items themselves.
 */
package app.rxutils;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SchedulerTransformers {

    private static final ObservableTransformer ioToMainTransformer = upstream -> upstream
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread());

    private static final ObservableTransformer computationToMainTransformer = upstream -> upstream
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread());

    private static final ObservableTransformer newThreadToMainTransformer = upstream -> upstream
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread());

    /**
     * The trampoline scheduler runs the subscription on the subscribing thread, queued after work
     * already running there, so only delivery moves to the main thread.
     */
    private static final ObservableTransformer trampolineToMainTransformer = upstream -> upstream
            .subscribeOn(Schedulers.trampoline())
            .observeOn(AndroidSchedulers.mainThread());

    /**
     * Leaves the subscription thread as it is and moves only downstream emissions to the main
     * thread.
     */
    private static final ObservableTransformer observeOnMainTransformer = upstream -> upstream
            .observeOn(AndroidSchedulers.mainThread());

    public static <T> ObservableTransformer<T, T> ioToMain(){
        return ioToMainTransformer;
    }

    public static <T> ObservableTransformer<T, T> computationToMain(){
        return computationToMainTransformer;
    }

    public static <T> ObservableTransformer<T, T> newThreadToMain(){
        return newThreadToMainTransformer;
    }

    public static <T> ObservableTransformer<T, T> trampolineToMain(){
        return trampolineToMainTransformer;
    }

    public static <T> ObservableTransformer<T, T> observeOnMain(){
        return observeOnMainTransformer;
    }
}
