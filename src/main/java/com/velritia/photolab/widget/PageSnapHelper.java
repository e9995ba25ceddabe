/*
 * Extends PagerSnapHelper with a scroll listener that attachToRecyclerView moves to each new list.
 * When scrolling goes idle, it asks findSnapView for the view the list snaps to and passes that
 * view to the OnSnapListener, if one is set.
 */
package com.velritia.photolab.widget;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps a gallery list one item at a time to the centre, and tells the listener which item view
 * it came to rest on each time a scroll settles.
 */
public class PageSnapHelper extends PagerSnapHelper {

    public interface OnSnapListener {
        void onSnapped(View view);
    }

    private OnSnapListener onSnapListener;
    private RecyclerView recyclerView;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // The idle state comes after the snap scroll ends, so the view found then is the one
            // the list came to rest on.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                notifySnapped(recyclerView);
            }
        }
    };

    public void setOnSnapListener(OnSnapListener onSnapListener) {
        this.onSnapListener = onSnapListener;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        if (this.recyclerView != null) {
            // Removing the listener from the old list first means a re-attach never leaves two
            // lists reporting to this helper.
            this.recyclerView.removeOnScrollListener(scrollListener);
        }
        super.attachToRecyclerView(recyclerView);
        // Kept so the next attach can remove the listener; null means detached.
        this.recyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(scrollListener);
        }
    }

    private void notifySnapped(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (onSnapListener == null || layoutManager == null) {
            return;
        }
        View snapView = findSnapView(layoutManager);
        // With no view to snap to, the listener hears nothing.
        if (snapView != null) {
            onSnapListener.onSnapped(snapView);
        }
    }
}
