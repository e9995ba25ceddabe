/*
 * Lists photo collections, each row showing its name, photo count and a Glide-loaded cover. A
 * tapped collection is reported to a CollectionListener, and a tap on the root view is reported as
 * back. Collections may arrive through setCollections before the view exists; they are kept in a
 * field and handed to the adapter in onViewCreated. The listener comes from newInstance or,
 * failing that, from the host in onAttach, and is dropped in onDestroy.
 */
package com.velritia.collage.ui.photoselector;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.velritia.collage.ui.common.BaseFragment;
import com.velritia.collagemaker.R;
import com.velritia.photoselector.uicomp.PhotoCollection;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.List;

public class NewPhotoSelectorCollectionFragment extends BaseFragment {
    public static final String TAG = "NewPhotoSelectorCollect";

    private CollectionAdapter adapter;
    /**
     * Last non-null list given to setCollections, kept so onViewCreated can apply it.
     */
    private List<PhotoCollection> collections;
    private CollectionListener listener;

    /**
     * The listener is held only in a field; a fragment that the system rebuilds takes it from its
     * host in onAttach.
     */
    public static NewPhotoSelectorCollectionFragment newInstance(CollectionListener listener) {
        NewPhotoSelectorCollectionFragment fragment = new NewPhotoSelectorCollectionFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only falls back to the host when newInstance set no listener, so an explicit listener
        // wins.
        if (listener == null && context instanceof CollectionListener)
            listener = (CollectionListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.fragment_selector_collection,
                container,
                false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // A tap on the root view reaches the listener as onBackClicked.
        view.findViewById(R.id.ly_root).setOnClickListener(this::onRootClicked);
        adapter = new CollectionAdapter(this::onCollectionSelected);
        recyclerView.setAdapter(adapter);
        // Draws a 1-pixel divider in line_color between rows.
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getContext())
                .color(getResources().getColor(R.color.line_color))
                .size(1).build());
        // Applies collections that arrived before the view existed; if none did, the null is
        // ignored and the list stays empty.
        setCollections(collections);
    }

    private void onRootClicked(View view) {
        if (listener != null) {
            listener.onBackClicked();
        }
    }

    private void onCollectionSelected(PhotoCollection item) {
        if (listener != null) {
            listener.onCollectionChosen(item);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A null list is ignored, keeping whatever was set before; before onViewCreated the adapter is
     * null, so the list is only stored.
     */
    void setCollections(List<PhotoCollection> collections) {
        if (collections == null) {
            return;
        }
        this.collections = collections;
        if (adapter != null) {
            adapter.setCollections(collections);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped so no callbacks reach the host after destruction; both click handlers check it
        // for null.
        listener = null;
    }

    public interface CollectionListener {
        void onCollectionChosen(PhotoCollection collection);

        void onBackClicked();
    }

    private static class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder> {
        /**
         * Holds the caller's list by reference; changes to it aren't announced to the RecyclerView
         * until setCollections runs again.
         */
        public List<PhotoCollection> collectionList;
        private CollectionAdapter.ItemClickListener itemClickListener;

        private CollectionAdapter(ItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new CollectionViewHolder(
                    inflater.inflate(R.layout.item_collection, parent, false));
        }

        @Override
        public void onBindViewHolder(CollectionViewHolder holder, int position) {
            // The click handler captures the position at bind time; every data change goes through
            // notifyDataSetChanged, so rows are rebound and the captured index is refreshed.
            holder.itemView.setOnClickListener(v -> onItemClick(position, v));
            PhotoCollection collection = collectionList.get(position);
            holder.titleText.setText(
                    collection.getName() + " (" + collection.getPhotos().size() + ")");

            // thumbnail(0.33f) makes Glide load a copy at a third of the size first, shown until
            // the full cover arrives.
            Glide.with(holder.itemView)
                    .load(collectionList.get(position).getCover(holder.thumbnail.getContext()))
                    .thumbnail(0.33f)
                    .into(holder.thumbnail);
        }

        private void onItemClick(int pos, View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClicked(collectionList.get(pos));
            }
        }

        @Override
        public int getItemCount() {
            // A null list reads as zero rows, so nothing is bound before setCollections runs.
            return collectionList == null ? 0 : collectionList.size();
        }

        public void setCollections(List<PhotoCollection> collections) {
            this.collectionList = collections;
            notifyDataSetChanged();
        }

        interface ItemClickListener {
            void onItemClicked(PhotoCollection item);
        }

        static class CollectionViewHolder extends RecyclerView.ViewHolder {
            private ImageView thumbnail;
            private TextView titleText;

            CollectionViewHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.img);
                titleText = itemView.findViewById(R.id.tv_title);
            }
        }
    }
}
