/*
 * Shows the photos of one collection in a RecyclerView, each cell loaded with Glide and
 * cross-faded in, and reports a tapped PhotoItem to an OnPhotoSelectedListener. A collection given
 * through showCollection before the view exists is kept and applied in onViewCreated. Each view
 * holder registers itself as a listener on the PhotoItem it shows. On a status change with id 2 it
 * redraws the number overlay that marks a selected photo with its selection count. The listener is
 * taken from newInstance or, if absent, from the host in onAttach.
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
import com.velritia.photoselector.uicomp.ObservableItem;
import com.velritia.photoselector.uicomp.PhotoCollection;
import com.velritia.photoselector.uicomp.PhotoItem;
import com.velritia.collage.util.DensityUtil;

import java.util.List;

public class NewPhotoSelectorGridFragment extends BaseFragment {
    private OnPhotoSelectedListener listener;
    private PhotoGridAdapter adapter;
    /**
     * Last non-null collection shown, which lets onViewCreated fill the grid when showCollection
     * ran earlier.
     */
    private PhotoCollection collection;

    public static NewPhotoSelectorGridFragment newInstance(OnPhotoSelectedListener listener) {
        NewPhotoSelectorGridFragment fragment = new NewPhotoSelectorGridFragment();
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only falls back to the host when newInstance set no listener.
        if (listener == null && context instanceof OnPhotoSelectedListener)
            listener = (OnPhotoSelectedListener) context;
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
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // One dp converted to pixels, computed once when the decoration is created.
            int offset = DensityUtil.dp2px(getContext(), 1.0f);

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Only right and bottom offsets are set, so each cell gets a gap after it while
                // cells at the top and left edges sit flush.
                outRect.set(0, 0, offset, offset);
            }
        });

        adapter = new PhotoGridAdapter(this::onPhotoClicked);
        recyclerView.setAdapter(adapter);
        // Fills the grid with a collection set before the view existed; a null one is ignored.
        showCollection(collection);
    }

    private void onPhotoClicked(PhotoItem item) {
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }

    public void showCollection(PhotoCollection collection) {
        if (collection == null) {
            return;
        }
        // Kept so that the grid can be filled once the view exists
        this.collection = collection;

        if (adapter != null) {
            // Before onViewCreated the adapter is null, so the collection is only stored.
            adapter.setPhotos(collection.getPhotos());
        }
    }

    public interface OnPhotoSelectedListener {

        void onItemSelected(PhotoItem item);
    }

    private static class PhotoGridAdapter extends RecyclerView.Adapter<PhotoGridAdapter.PhotoViewHolder> {
        private final PhotoClickListener listener;
        /**
         * The shown collection's list, held by reference; a null list counts as zero cells.
         */
        public List<? extends PhotoItem> photos;

        private PhotoGridAdapter(PhotoClickListener listener) {
            this.listener = listener;
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new PhotoViewHolder(
                    inflater.inflate(R.layout.item_photo, parent, false));
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            try {
                // Stops any scale animation left on a recycled thumbnail before it is rebound.
                ViewCompat.animate(holder.thumbnail).cancel();
                // The handler captures the bind-time position; setPhotos rebinds every cell
                // through notifyDataSetChanged, which keeps it current.
                holder.itemView.setOnClickListener(v -> onItemClick(position, v));
                // bind moves the holder's item listener to this photo and draws the overlay before
                // the image load starts.
                holder.bind(photos.get(position));

                // A copy at 33% size is shown first, then the full image cross-fades in.
                Glide.with(holder.itemView)
                        .load(photos.get(position).getUri())
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .thumbnail(0.33f)
                        .into(holder.thumbnail);
            } catch (Exception e) {
                // Any exception while binding is printed, leaving the cell as it was.
                e.printStackTrace();
            }
        }

        private void onItemClick(int pos, View view) {
            if (listener != null) {
                listener.onItemClicked(photos.get(pos));
            }
        }

        private void animateScale(View view, float scale) {
            ViewCompat.animate(view).cancel();
            ViewCompat.animate(view)
                    .scaleX(scale).scaleY(scale)
                    .setStartDelay(30)
                    .setDuration(200)
                    .start();
        }

        @Override
        public int getItemCount() {
            return photos == null ? 0 : photos.size();
        }

        public void setPhotos(List<? extends PhotoItem> photos) {
            this.photos = photos;
            notifyDataSetChanged();
        }

        public interface PhotoClickListener {
            void onItemClicked(PhotoItem item);
        }

        static class PhotoViewHolder extends RecyclerView.ViewHolder
                implements ObservableItem.Listener {
            private PhotoItem photo;

            private ImageView thumbnail;
            private TextView numberText;
            private FrameLayout numberMask;

            PhotoViewHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.img);
                numberText = itemView.findViewById(R.id.tv_num);
                numberMask = itemView.findViewById(R.id.num_mask);
                // Starts hidden, so a new cell shows no number until bind decides.
                numberMask.setVisibility(View.INVISIBLE);
            }

            /**
             * Unregistering from the previous photo keeps a recycled holder from being redrawn by
             * changes to a photo it no longer shows.
             */
            public void bind(PhotoItem photo) {
                if (this.photo != null) {
                    this.photo.removeListener(this);
                }
                this.photo = photo;
                if (this.photo != null) {
                    this.photo.addListener(this);
                }

                updateNumberMask();
            }

            /**
             * The mask shows only for a selected photo with a nonzero count; a selected photo with
             * count 3 shows 3, while one with count 0 or not selected stays hidden.
             */
            private void updateNumberMask() {
                if (photo != null && photo.isSelected()) {
                    numberText.setText(String.format("%d", photo.getSelectedCount()));
                    if (photo.getSelectedCount() != 0) {
                        numberMask.setVisibility(View.VISIBLE);
                    } else {
                        numberMask.setVisibility(View.INVISIBLE);
                    }
                } else {
                    numberMask.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onStatusChanged(int id, Object msg) {
                // Only status id 2 redraws the overlay; other ids are ignored.
                if (id == 2) {
                    updateNumberMask();
                }
            }
        }
    }
}
