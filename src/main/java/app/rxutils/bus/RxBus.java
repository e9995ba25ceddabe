/*
 * Process-wide event bus: post pushes any object through one serialized publish subject, so posts
 * from several threads reach subscribers one at a time. toObservable gives each subscriber only
 * events of the given class or its subclasses, and only those posted after it subscribes.
 */
package app.rxutils.bus;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * Simple event bus backed by a subject; events are filtered by type.
 */
public class RxBus {
    private final Subject<Object> subject;

    private static volatile RxBus instance;

    public RxBus(){
        subject = PublishSubject.<Object>create().toSerialized();
    }

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    public void post(Object o) {
        subject.onNext(o);
    }

    public <T> Observable<T> toObservable(Class<T> clazz) {
        return subject.ofType(clazz);
    }



}
