// Stand-in for com.zhihu.matisse.internal.ui.MediaSelectionFragment of Matisse (com.zhihu.android:matisse),
// which the registry does not serve: the photo grid of one album, loaded from MediaStore off the main
// thread. The host activity provides the selection and hears the taps on photos. switchAlbum (the app's
// own build of Matisse has it) shows another album in the same grid.
package com.zhihu.matisse.internal.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.internal.entity.Album;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.entity.SelectionSpec;
import com.zhihu.matisse.internal.loader.AlbumMediaLoader;
import com.zhihu.matisse.internal.model.SelectedItemCollection;
import com.zhihu.matisse.internal.ui.adapter.AlbumMediaAdapter;

public class MediaSelectionFragment extends Fragment implements AlbumMediaAdapter.OnMediaClickListener {

    public static final String EXTRA_ALBUM = "extra_album";

    private SelectionProvider mSelectionProvider;
    private AlbumMediaAdapter.OnMediaClickListener mOnMediaClickListener;
    private AlbumMediaAdapter mAdapter;
    private Album mAlbum;
    private int mLoadId;

    public static MediaSelectionFragment newInstance(Album album) {
        MediaSelectionFragment fragment = new MediaSelectionFragment();
        fragment.setArguments(toBundle(album));
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof SelectionProvider) {
            mSelectionProvider = (SelectionProvider) context;
        } else {
            throw new IllegalStateException("Context must implement SelectionProvider.");
        }
        if (context instanceof AlbumMediaAdapter.OnMediaClickListener) {
            mOnMediaClickListener = (AlbumMediaAdapter.OnMediaClickListener) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return recyclerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) view;
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), SelectionSpec.getInstance().spanCount));
        mAdapter = new AlbumMediaAdapter(getContext(), mSelectionProvider.provideSelectedItemCollection());
        mAdapter.registerOnMediaClickListener(this);
        recyclerView.setAdapter(mAdapter);
        if (mAlbum == null) {
            mAlbum = fromBundle(requireArguments());
        }
        load();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mAdapter != null) {
            mAdapter.swapCursor(null);
            mAdapter = null;
        }
    }

    /**
     * Shows album in this grid instead of the one it was made with.
     */
    public void switchAlbum(Album album) {
        mAlbum = album;
        setArgumentsIfPossible(album);
        if (mAdapter != null) {
            load();
        }
    }

    public void refreshMediaGrid() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMediaClick(Album album, Item item, int adapterPosition) {
        if (mOnMediaClickListener != null) {
            mOnMediaClickListener.onMediaClick(mAlbum, item, adapterPosition);
        }
    }

    /**
     * Queries off the main thread; only the newest load reaches the grid.
     */
    private void load() {
        final Album album = mAlbum;
        final int loadId = ++mLoadId;
        final Context appContext = requireContext().getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Cursor media = AlbumMediaLoader.load(appContext, album);
            mainHandler.post(() -> {
                if (mAdapter == null || loadId != mLoadId) {
                    media.close();
                    return;
                }
                mAdapter.swapCursor(media);
            });
        });
    }

    private void setArgumentsIfPossible(Album album) {
        if (!isStateSaved()) {
            setArguments(toBundle(album));
        }
    }

    private static Bundle toBundle(Album album) {
        Bundle args = new Bundle();
        args.putStringArray(EXTRA_ALBUM, new String[]{album.getId(), String.valueOf(album.getCoverUri()),
                album.getDisplayName(null), String.valueOf(album.getCount())});
        return args;
    }

    private static Album fromBundle(Bundle args) {
        String[] album = args.getStringArray(EXTRA_ALBUM);
        return new Album(album[0], Uri.parse(album[1]), album[2], Long.parseLong(album[3]));
    }

    public interface SelectionProvider {
        SelectedItemCollection provideSelectedItemCollection();
    }
}
