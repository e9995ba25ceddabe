package app.rxutils.bus;

import d.a.b0;
import d.a.f1.e_2;
import d.a.f1.i_2;

/**
 * Simple event bus backed by a subject; events are filtered by type.
 */
public class RxBus {
    private final i_2<Object> subject;

    private static volatile RxBus instance;

    public RxBus(){
        subject = e_2.n8();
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
        subject.f(o);
    }

    public <T> b0<T> toObservable(Class<T> clazz) {
        return subject.d4(clazz);
    }



}
