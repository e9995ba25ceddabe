package app.rxutils.usecase;

import app.rxutils.usecase.executor.PostExecutionThread;
import app.rxutils.usecase.executor.ThreadExecutor;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

public abstract class UseCase<T, Params> {

    private final ThreadExecutor threadExecutor;
    private final PostExecutionThread postExecutionThread;

    private CompositeDisposable compositeDisposable;

    public UseCase(ThreadExecutor threadExecutor,
                   PostExecutionThread postExecutionThread) {
        this.threadExecutor = threadExecutor;
        this.postExecutionThread = postExecutionThread;
        this.compositeDisposable = new CompositeDisposable();
    }

    /**
     * Adds a {@link Disposable} to the subscription list
     *
     * @param disposable The subscription to add.
     */
    private void addDisposable(Disposable disposable) {
        if (disposable == null) {
            return;
        }
        if (compositeDisposable == null) {
            return;
        }
        compositeDisposable.add(disposable);
    }

    /**
     * Dispose from current {@link Disposable}.
     */
    public void unsubscribe() {
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }

    /**
     * Subscribes the observer on the thread executor and delivers results on the post-execution scheduler.
     */
    public void execute(DisposableObserver<T> observer, Params params) {
        if (observer == null){
            return;
        }
        this.addDisposable(this.buildUseCaseObservable(params)
                .subscribeOn(Schedulers.from(threadExecutor))
                .observeOn(postExecutionThread.getScheduler())
                .subscribeWith(observer));
    }

    /**
     * 这里是UseCase中具体的逻辑实现， 子类进行实现
     */
    protected abstract Observable<T> buildUseCaseObservable(Params params);

    /**
     * Resets used subscriptions and creates a new {@link CompositeDisposable}
     */
    public final void resetSubscription(){
        unsubscribe();
        compositeDisposable = new CompositeDisposable();
    }
}
