package app.rxutils.usecase.executor;

import d.a.j0;

/**
 * Inject the {@link j0} in which {@link UseCase} will be executed.
 */
public interface PostExecutionThread {
    j0 getScheduler();
}
