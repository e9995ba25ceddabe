/*
 * Holds an ordered list of FrameReceiver objects for subclasses, adding each receiver once and
 * removing receivers by object or by position.
 */
package jp.co.cyberagent.android.gpuimage.n.r;

import java.util.ArrayList;
import java.util.List;

/**
 * Receivers are kept in insertion order without duplicates.
 */
public abstract class ReceiverRegistry {
    protected List<FrameReceiver> receivers = new ArrayList<FrameReceiver>();
    public void addReceiver(FrameReceiver receiver) {
        // The check uses equals, so a receiver equal to one already listed is not added again.
        if (receivers.contains(receiver)) return;
        receivers.add(receiver);
    }

    public void clearReceivers() {
        receivers.clear();
    }

    public void removeReceiver(FrameReceiver receiver) {
        if (!receivers.contains(receiver)) return;
        receivers.remove(receiver);
    }

    public void removeReceiverAt(int index) {
        // An index outside 0..size-1 is ignored.
        if (index < 0 || index > receivers.size() - 1) return;
        // Removes by position: index 0 removes the earliest receiver still listed.
        receivers.remove(index);
    }

    public void d() {

    }
}
