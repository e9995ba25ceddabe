package app.rxutils.passthrough;

import d.a.b0;
import d.a.g0;
import d.a.h0;

public class NoOpTransformer<T> implements h0<T,T> {

    private static final NoOpTransformer INSTANCE = new NoOpTransformer();

    public static <T> NoOpTransformer<T> getInstance() {
        return INSTANCE;
    }

    @Override
    public g0<T> a(b0<T> upstream) {
        return upstream.e4(b0.d2());
    }
}
