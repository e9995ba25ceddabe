package app.rxutils.usecase.executor;

import io.reactivex.Scheduler;

/**
 * Inject the {@link Scheduler} in which {@link UseCase} will be executed.
 */
public interface PostExecutionThread {
    Scheduler getScheduler();
}
