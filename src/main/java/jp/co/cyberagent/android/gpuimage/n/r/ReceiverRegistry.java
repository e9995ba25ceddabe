package jp.co.cyberagent.android.gpuimage.n.r;

import java.util.ArrayList;
import java.util.List;

/**
 * Receivers are kept in insertion order without duplicates.
 */
public abstract class ReceiverRegistry {
    protected List<FrameReceiver> a = new ArrayList<FrameReceiver>();
    public void e(FrameReceiver receiver) {
        if (a.contains(receiver)) return;
        a.add(receiver);
    }

    public void f() {
        a.clear();
    }

    public void g(FrameReceiver receiver) {
        if (!a.contains(receiver)) return;
        a.remove(receiver);
    }

    public void h(int index) {
        // An index outside 0..size-1 is ignored.
        if (index < 0 || index > a.size() - 1) return;
        a.remove(index);
    }

    public void d() {

    }
}
