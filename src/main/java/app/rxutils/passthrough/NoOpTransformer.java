/*
 * Identity transformer that returns its upstream unchanged, for places that need a transformer but
 * no extra operators; one shared raw instance serves every element type.
 */
package app.rxutils.passthrough;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

public class NoOpTransformer<T> implements ObservableTransformer<T,T> {

    private static final NoOpTransformer INSTANCE = new NoOpTransformer();

    public static <T> NoOpTransformer<T> getInstance() {
        return INSTANCE;
    }

    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        return upstream;
    }
}
