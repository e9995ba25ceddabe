/*
 * Shows the photos of one PhotoCollection as cells, and tapping a cell passes its PhotoItem to
 * PhotoSelectionListener.onPhotoClicked. Each cell's holder registers itself on its PhotoItem as
 * an ObservableItem.Listener and, on event 2, redraws a number overlay with the item's selected
 * count. setCollection stores the collection and fills the adapter only once it exists, and
 * onViewCreated replays a collection that arrived earlier. The listener comes from newInstance or
 * from the host in onAttach.
 */
package com.velritia.collage.ui.photoselector;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velritia.collage.ui.common.BaseFragment;
import com.velritia.collagemaker.R;
import com.velritia.collage.util.DensityUtil;
import com.velritia.photoselector.uicomp.ObservableItem;
import com.velritia.photoselector.uicomp.PhotoCollection;
import com.velritia.photoselector.uicomp.PhotoItem;

import java.util.List;

public class PhotoGridFragment extends BaseFragment {
    public interface PhotoSelectionListener {
        void onPhotoClicked(PhotoItem photoItem);
    }
    /**
     * Unlike CollectionFragment, this fragment never clears the listener.
     */
    private PhotoSelectionListener listener;
    /**
     * Kept so that onViewCreated can show a collection set before the view existed.
     */
    private PhotoCollection  collection;
    private PhotoGridAdapter adapter;

    private void onItemClicked(PhotoItem photoItem) {
        if(listener != null) listener.onPhotoClicked(photoItem);
    }

    public static PhotoGridFragment newInstance(PhotoSelectionListener listener) {
        PhotoGridFragment result = new PhotoGridFragment();
        result.listener = listener;
        return result;
    }

    /**
     * A fragment that the system rebuilds gets no listener from newInstance; a host that implements
     * PhotoSelectionListener gives it back.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(listener == null && context instanceof PhotoSelectionListener) listener = (PhotoSelectionListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selector_grid_photos, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        // Each cell gets 1 dp of space on its right and bottom only, so gaps fall between cells
        // while the top and left edges stay flush.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Converted to pixels once, when the decoration is created.
            int spacing = DensityUtil.dp2px(getContext(), 1.0F);
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(0, 0, spacing, spacing);
            }
        });
        // Taps go from the adapter to onItemClicked, which forwards them to the fragment listener.
        adapter = new PhotoGridAdapter(x->onItemClicked(x));
        recyclerView.setAdapter(adapter);
        // Shows a collection that was set before the view existed; a null collection makes this a
        // no-op.
        setCollection(collection);
    }

    /**
     * A null collection is ignored and the current one stays shown; before the view exists the
     * collection is only stored.
     */
    public void setCollection(PhotoCollection collection) {
        if(collection == null) return;
        this.collection = collection;
        if(adapter != null) adapter.updateItems(collection.getPhotos());
    }

    private static class PhotoGridAdapter  extends RecyclerView.Adapter<PhotoGridAdapter.PhotoViewHolder> {
         static class PhotoViewHolder extends  RecyclerView.ViewHolder
        implements ObservableItem.Listener
        {
            /**
             * The item this holder is registered on as a listener; bind swaps it.
             */
            private PhotoItem itemData;
            private ImageView      imageView;
            private TextView       numberView;
            private FrameLayout    numberMask;
            PhotoViewHolder(View itemView) {
                super(itemView);
                imageView  = itemView.findViewById(R.id.img);
                numberView = itemView.findViewById(R.id.tv_num);
                numberMask = itemView.findViewById(R.id.num_mask);
                // The overlay starts hidden until updateNumber finds a selected item with a
                // nonzero count.
                numberMask.setVisibility(View.INVISIBLE);
            }

             /**
              * The overlay shows only when the item is selected and its count is nonzero: selected
              * with count 3 shows "3", while selected with count 0 sets the text "0" but hides the
              * overlay.
              */
             private void updateNumber(){
                 if (itemData != null && itemData.isSelected()) {
                     numberView.setText(String.format("%d",itemData.getSelectedCount()));
                     if (itemData.getSelectedCount() != 0) {
                         numberMask.setVisibility(View.VISIBLE);
                     } else {
                         numberMask.setVisibility(View.INVISIBLE);
                     }
                 } else {
                     numberMask.setVisibility(View.INVISIBLE);
                 }
             }

            @Override
            public void onStatusChanged(int event, Object extraInfo) {
                // only status 2 refreshes the selection number
                if (event != 1 && event == 2) {
                    updateNumber();
                }
            }
            /**
             * Unregisters from the old item before registering on the new one, so a reused holder
             * stops reacting to an item it no longer shows; a null item leaves the overlay hidden.
             */
            public void bind(PhotoItem item) {
                if(this.itemData != null) this.itemData.removeListener(this);
                this.itemData = item;
                if(this.itemData != null) itemData.addListener(this);
                updateNumber();
            }
        }
        public interface  PhotoClickListener {
            void onPhotoSelected(PhotoItem photoItem);
        }

        /**
         * Null until updateItems runs, and getItemCount reports 0 then.
         */
        public List<? extends PhotoItem>    items;
        private final PhotoClickListener      listener;

        private PhotoGridAdapter(PhotoClickListener listener) {
            super();
            this.listener = listener;
        }
        private void onItemClick(int position, View v) {
            if(listener != null)
                listener.onPhotoSelected(items.get(position));
        }

        /**
         * Cancels any running animation on v, then scales both axes to the given factor after a 30
         * ms delay over 200 ms.
         */
        private void animateScale(View v, float what){
            ViewCompat.animate(v).cancel();
            ViewCompat.animate(v).scaleX(what).scaleY(what).setStartDelay(30L).setDuration(200L).start();

        }
        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            try {
                // Stops any scale animation left on a reused holder's image before it shows a new
                // photo.
                ViewCompat.animate(holder.imageView).cancel();
                holder.itemView.setOnClickListener((view) -> onItemClick(position, view));
                holder.bind(items.get(position));
                // The photo fades in over its placeholder, and a one-third size copy loads first.
                Glide.with(holder.itemView).load(items.get(position).getUri()).transition(DrawableTransitionOptions.withCrossFade()).thumbnail(0.33f).into(holder.imageView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PhotoViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_photo, parent, false)
            );
        }

        /**
         * The adapter keeps the caller's list reference, and notifyDataSetChanged redraws every
         * visible cell.
         */
        public void updateItems(List<? extends PhotoItem> photos) {
            this.items = photos;
            notifyDataSetChanged();
        }
    }
}
