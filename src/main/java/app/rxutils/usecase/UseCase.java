package app.rxutils.usecase;

import app.rxutils.usecase.executor.PostExecutionThread;
import app.rxutils.usecase.executor.ThreadExecutor;

import d.a.a1.e_2;
import d.a.b0;
import d.a.u0.c_2;

public abstract class UseCase<T, Params> {

    private final ThreadExecutor threadExecutor;
    private final PostExecutionThread postExecutionThread;

    private d.a.u0.b_2 compositeDisposable;

    public UseCase(ThreadExecutor threadExecutor,
                   PostExecutionThread postExecutionThread) {
        this.threadExecutor = threadExecutor;
        this.postExecutionThread = postExecutionThread;
        this.compositeDisposable = new d.a.u0.b_2();
    }

    /**
     * Adds a {@link c_2} to the subscription list
     *
     * @param disposable The subscription to add.
     */
    private void addDisposable(c_2 disposable) {
        if (disposable == null) {
            return;
        }
        if (compositeDisposable == null) {
            return;
        }
        compositeDisposable.b(disposable);
    }

    /**
     * Dispose from current {@link c_2}.
     */
    public void unsubscribe() {
        if (!compositeDisposable.c()) {
            compositeDisposable.u();
        }
    }

    /**
     * Subscribes the observer on the thread executor and delivers results on the post-execution scheduler.
     */
    public void execute(e_2<T> observer, Params params) {
        if (observer == null){
            return;
        }
        this.addDisposable(this.buildUseCaseObservable(params)
                .I5(d.a.e1.b_2.b(threadExecutor))
                .a4(postExecutionThread.getScheduler())
                .J5(observer));
    }

    /**
     * 这里是UseCase中具体的逻辑实现， 子类进行实现
     */
    protected abstract b0<T> buildUseCaseObservable(Params params);

    /**
     * Resets used subscriptions and creates a new {@link d.a.u0.b_2}
     */
    public final void resetSubscription(){
        unsubscribe();
        compositeDisposable = new d.a.u0.b_2();
    }
}
