/*
 * Lists photo collections as rows that show each collection's name, photo count and cover image.
 * Tapping a row passes that collection to CollectionListener.onCollectionSelected, and tapping the
 * root layout calls onBack. The list can arrive before or after the view exists: showCollections
 * stores it and hands it to the adapter only once the adapter exists, and onViewCreated replays
 * the stored list. The listener comes from newInstance or, failing that, from the host context in
 * onAttach, and onDestroy clears it.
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

public class CollectionFragment extends BaseFragment {
    public static final String TAG = "NewPhotoSelectorCollect";

    /**
     * Null until onViewCreated builds it, which is why showCollections checks it before pushing
     * items.
     */
    private CollectionAdapter adapter;
    public interface CollectionListener {
        void onCollectionSelected(PhotoCollection selectedCollection);
        void onBack();
    }
    /**
     * Last non-null list passed to showCollections, kept so onViewCreated can show data that
     * arrived before the view existed.
     */
    private List<PhotoCollection> collections;
    /**
     * May be null before onAttach and is null after onDestroy, so both click handlers check it
     * before calling.
     */
    private CollectionListener listener;

    /**
     * A click on the ly_root layout counts as a request to leave, not as a row selection.
     */
    private void onRootClicked(View view) {
        if(listener != null)
            listener.onBack();
    }

    private void onItemClicked(PhotoCollection collection) {
        if(listener != null)
            listener.onCollectionSelected(collection);
    }

    /**
     * The listener is kept only in a field and is not put into the fragment arguments; a fragment
     * that the system rebuilds takes it from its host in onAttach.
     */
    public static CollectionFragment newInstance(CollectionListener listener) {
        CollectionFragment result = new CollectionFragment();
        result.listener = listener;
        return result;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is used only when newInstance gave no listener, so an explicit listener wins
        // over the host context.
        if(listener == null && context instanceof CollectionListener)
            listener = (CollectionListener) context;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selector_collection, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the host reference once the fragment is destroyed; any later click then does
        // nothing.
        listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        View snakeView = view.findViewById(R.id.ly_root);
                // Clicks on this root view go to onBack through onRootClicked.
                snakeView.setOnClickListener(view1 -> onRootClicked(view1));

        // The adapter reports the tapped collection here, and onItemClicked forwards it to the
        // fragment listener.
        adapter = new CollectionAdapter(x ->
                onItemClicked(x));
        recyclerView.setAdapter(adapter);
        // Draws a divider one unit high in line_color between rows.
        recyclerView.addItemDecoration(
            new HorizontalDividerItemDecoration.Builder(getContext())
                .color(getResources().getColor(R.color.line_color))
                .size(1)
                .build()
        );
        // Shows any list set before the view was created; if none was set, the stored field is
        // null and the call returns at once.
        showCollections(collections);
    }

    /**
     * A null list is ignored, so the previous list stays shown; before onViewCreated the list is
     * only stored.
     */
    void showCollections(List<PhotoCollection> result) {
        if(result == null) return;
        collections = result;
        // The adapter receives the same list reference, so it reads whatever the caller's list
        // holds at bind time.
        if(adapter != null) adapter.updateItems(collections);
    }

    private static class CollectionAdapter extends RecyclerView.Adapter<CollectionAdapter.CollectionViewHolder> {

        interface ItemClickListener {
            void onCollectionClicked(PhotoCollection collection);
        }

        static class CollectionViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private TextView titleView;

            CollectionViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.img);
                titleView = itemView.findViewById(R.id.tv_title);
            }
        }
        /**
         * Null until updateItems runs; getItemCount reports 0 in that case.
         */
        public List<PhotoCollection>    items;
        private ItemClickListener listener;

        private CollectionAdapter(ItemClickListener listener) {
            super();
            this.listener = listener;
        }

        private void onItemClick(int position, View v) {
            if(listener != null)
                listener.onCollectionClicked(items.get(position));
        }

        @Override
        public void onBindViewHolder(CollectionViewHolder holder, int position) {
            // The click listener is set again on every bind because holders are reused for other
            // positions.
            holder.itemView.setOnClickListener((view) -> onItemClick(position, view));
            PhotoCollection collection = items.get(position);
            // A collection named Camera holding 12 photos shows as "Camera (12)".
            holder.titleView.setText(collection.getName() + " (" + collection.getPhotos().size() + ")");
            // Glide first loads a copy at a third of the target size, then the full cover image.
            Glide.with(holder.itemView).load(items.get(position).getCover(holder.imageView.getContext())).thumbnail(0.33f).into(holder.imageView);

        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public CollectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CollectionViewHolder(
                LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_collection, parent, false)
            );
        }

        /**
         * notifyDataSetChanged makes every visible row bind again from the new list.
         */
        public void updateItems(List<PhotoCollection> colls) {
            items = colls;
            notifyDataSetChanged();
        }
    }
}
