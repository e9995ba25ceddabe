package app.rxutils.usecase.executor;

import java.util.concurrent.Executor;

/**
 *  用于{@link UseCase}运行的线程池
 *
 */
public interface ThreadExecutor extends Executor {
}
