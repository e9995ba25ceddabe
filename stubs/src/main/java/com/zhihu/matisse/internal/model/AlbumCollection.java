// Stand-in for com.zhihu.matisse.internal.model.AlbumCollection of Matisse (com.zhihu.android:matisse),
// which the registry does not serve: loads the album list off the main thread and hands the cursor to the
// screen, and remembers which album is chosen. As Matisse's loader does, it resets the screen's cursor
// (onAlbumReset) and closes it when the screen is destroyed.
package com.zhihu.matisse.internal.model;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.zhihu.matisse.internal.loader.AlbumLoader;

import java.lang.ref.WeakReference;

public class AlbumCollection {

    private static final String STATE_CURRENT_SELECTION = "state_current_selection";

    private WeakReference<FragmentActivity> mContext;
    private AlbumCallbacks mCallbacks;
    private int mCurrentSelection;
    private Cursor mAlbums;

    public void onCreate(FragmentActivity activity, AlbumCallbacks callbacks) {
        mContext = new WeakReference<>(activity);
        mCallbacks = callbacks;
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                if (mCallbacks != null && mAlbums != null) {
                    mCallbacks.onAlbumReset();
                }
                mCallbacks = null;
                if (mAlbums != null) {
                    mAlbums.close();
                    mAlbums = null;
                }
            }
        });
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        mCurrentSelection = savedInstanceState.getInt(STATE_CURRENT_SELECTION);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CURRENT_SELECTION, mCurrentSelection);
    }

    /**
     * The cursor reaches onAlbumLoad on the main thread, unless the screen is gone by then.
     */
    public void loadAlbums() {
        FragmentActivity activity = mContext == null ? null : mContext.get();
        if (activity == null) {
            return;
        }
        final Context appContext = activity.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Cursor albums = AlbumLoader.load(appContext);
            mainHandler.post(() -> {
                FragmentActivity host = mContext.get();
                if (host == null || host.isDestroyed() || mCallbacks == null) {
                    albums.close();
                    return;
                }
                Cursor previous = mAlbums;
                mAlbums = albums;
                mCallbacks.onAlbumLoad(albums);
                if (previous != null) {
                    previous.close();
                }
            });
        });
    }

    public int getCurrentSelection() {
        return mCurrentSelection;
    }

    public void setStateCurrentSelection(int currentSelection) {
        mCurrentSelection = currentSelection;
    }

    public interface AlbumCallbacks {
        void onAlbumLoad(Cursor cursor);

        void onAlbumReset();
    }
}
