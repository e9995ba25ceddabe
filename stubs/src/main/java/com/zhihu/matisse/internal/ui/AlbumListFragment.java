// Stand-in for the album-list fragment of the app's own build of Matisse (com.zhihu.android:matisse, not
// served by the registry; stock Matisse shows albums in a spinner instead): a list over an AlbumsAdapter
// whose taps go to the screen's OnItemSelectedListener.
package com.zhihu.matisse.internal.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zhihu.matisse.internal.ui.adapter.AlbumsAdapter;

public class AlbumListFragment extends Fragment {

    private AlbumsAdapter mAdapter;
    private AdapterView.OnItemSelectedListener mListener;

    public static AlbumListFragment newInstance(AlbumsAdapter adapter, AdapterView.OnItemSelectedListener listener) {
        AlbumListFragment fragment = new AlbumListFragment();
        fragment.mAdapter = adapter;
        fragment.mListener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (mListener != null) {
                mListener.onItemSelected(parent, view, position, id);
            }
        });
        return listView;
    }
}
