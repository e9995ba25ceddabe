/*
 * Shows the photos picked so far as a horizontal strip, with a title line and a Next button, and
 * hands their paths back when the user confirms. addPhoto appends an item, scrolls to it,
 * refreshes the title and raises the item's selected count. Tapping a thumbnail lowers that count,
 * removes the item and refreshes the title through onPhotoRemoved. Next checks the count against
 * selectionLimit, passes the paths to the SelectionCallback and may close the host activity. The
 * title reads selectionLimit only when updateTitle runs, so a limit set after the view exists
 * appears after the next add or removal.
 */
package com.velritia.collage.ui.photoselector;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.velritia.collage.util.ui.DebouncedClickListener;
import com.velritia.collage.ui.common.BaseFragment;
import com.velritia.collagemaker.R;
import com.velritia.photoselector.uicomp.PhotoItem;
import com.velritia.collage.util.DensityUtil;
import com.velritia.photoselector.util.SelectorUtil;

import java.util.ArrayList;
import java.util.List;

public class NewPhotoSelectorScrollFragment extends BaseFragment {

    private PhotoAdapter photoAdapter;
    private RecyclerView photoRecyclerView;

    private TextView titleView;

    /**
     * Hard cap on the strip, applied whatever selectionLimit is; with no limit, a tenth add is
     * refused with "N" replaced by 9.
     */
    private final int maxCount = 9;
    /**
     * Zero means no exact count is needed; a positive value is both the most addPhoto accepts and
     * the exact count confirmSelection demands.
     */
    private int selectionLimit = 0;

    public static NewPhotoSelectorScrollFragment newInstance(SelectionCallback selectionCallback) {

        NewPhotoSelectorScrollFragment fragment = new NewPhotoSelectorScrollFragment();

        // The callback lives only in this field; it is not put in the arguments Bundle.
        fragment.selectionCallback = selectionCallback;

        return fragment;
    }

    private SelectionCallback selectionCallback;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_selector_scroll, container, false);
    }




    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        photoRecyclerView = view.findViewById(R.id.recycler_view);
        photoRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // Computed once when the decoration is built; every item, including the last, gets an
            // 8dp gap on its right.
            int offset = DensityUtil.dp2px(getContext(), 8.0F);
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.set(0, 0, offset, 0);
            }
        });

        // By the time this runs, the adapter has already lowered the item's count and removed it,
        // so only the title is left to refresh.
        photoAdapter = new PhotoAdapter(item -> {
            onPhotoRemoved(item);
        });
        photoRecyclerView.setAdapter(photoAdapter);

        titleView = view.findViewById(R.id.tv_title);

        view.findViewById(R.id.btn_next).setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // An empty strip never reaches confirmSelection; with a limit of 3, each letter N
                // in the tip text becomes "3" and is shown as a toast.
                if (photoAdapter.getItemCount() == 0) {
                    if (selectionLimit > 0) {
                        String text = getString(R.string.photo_selected_Tip);
                        text = text.replace("N", String.valueOf(selectionLimit));
                        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getContext(), R.string.photo_selected_zero, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    confirmSelection();
                }

            }
        });
        updateTitle();
    }

    private void onPhotoRemoved(PhotoItem item) {
        updateTitle();
    }


    /**
     * Only stores the value; the title and the add and confirm checks read it the next time they
     * run.
     */
    public void setSelectionLimit(int selectionLimit) {
        this.selectionLimit = selectionLimit;
    }

    /**
     * With a limit of 4 and 3 photos picked, the toast shows and the method returns before the
     * callback or finish; without a limit any non-empty strip passes.
     */
    private void confirmSelection() {
        if (selectionLimit > 0) {
            if (photoAdapter.getItemCount() != selectionLimit) {
                String tip = getString(R.string.photo_selected_Max);
                tip = tip.replace("N", String.valueOf(selectionLimit));
                Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        if (selectionCallback != null) {
            selectionCallback.onSelected(photoAdapter.getPaths());
        }

        // in split layout on a large screen the host stays open
        if (!SelectorUtil.isSplitLayout() || DensityUtil.getScreenSize(getContext()) <= DensityUtil.largeScreenSize) {
            // The host is closed unless split layout is on and the screen is larger than
            // largeScreenSize.
            finishActivity();
        }
    }

    /**
     * Picks one of four titles from whether the strip is empty and whether a limit is set; with
     * limit 3 and 2 photos the title is the tip text followed by " (2)".
     */
    private void updateTitle() {
        if (photoAdapter.getItemCount() == 0) {
            if (selectionLimit > 0) {
                String text = getString(R.string.photo_selected_Tip);
                text = text.replace("N", String.valueOf(selectionLimit));
                titleView.setText(text);
            } else {
                titleView.setText(R.string.select_photos);
            }
        } else {
            if (selectionLimit > 0) {
                String text = getString(R.string.photo_selected_Tip);
                text = text.replace("N", String.valueOf(selectionLimit));

                titleView.setText(String.format("%s (%d)", text, photoAdapter.getItemCount()));
            } else {
                // With no limit, the count goes into an HTML-formatted string resource.
                titleView.setText(Html.fromHtml(getString(R.string.format_photos_selected, photoAdapter.getItemCount())));
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * Before onViewCreated the adapter is null and the call does nothing; the limit check comes
     * before the nine-item cap, so with a limit of 5 the sixth add is refused with "5".
     */
    public void addPhoto(PhotoItem pathItem) {
        if (photoAdapter != null) {

            if (selectionLimit > 0) {
                if (photoAdapter.getItemCount() >= selectionLimit) {
                    String tip = getString(R.string.photo_selected_Max);
                    tip = tip.replace("N", String.valueOf(selectionLimit));
                    Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if (photoAdapter.getItemCount() == maxCount) {
                String tip = getString(R.string.photo_selected_Max);
                tip = tip.replace("N", String.valueOf(maxCount));
                Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT).show();
                return;
            }

            // There is no duplicate check, so the same PhotoItem can be added more than once.
            photoAdapter.addItem(pathItem);
            // Keeps the newest thumbnail in view at the right end of the strip.
            photoRecyclerView.scrollToPosition(photoAdapter.getItemCount() - 1);

            updateTitle();

            // Raised only after a successful add, so refused adds leave the count unchanged; each
            // repeat add of the same item raises it again.
            pathItem.setSelectedCount(pathItem.getSelectedCount() + 1);
        }
    }


    private static class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
        /**
         * Kept in selection order; getPaths returns paths in this order, repeats included.
         */
        public List<PhotoItem> photos;

        private ItemClickListener clickListener;

        interface ItemClickListener {
            void onItemClicked(PhotoItem item);
        }

        PhotoAdapter(ItemClickListener clickListener) {
            this.clickListener = clickListener;
            photos = new ArrayList<>();
        }


        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public PhotoViewHolder inflateHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_selector, parent, false);
            return new PhotoViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder holder, int position) {
            bindPhoto(holder, position);
        }

        public void bindPhoto(PhotoViewHolder holder, int position) {
            // The listener captures the position at bind time; this holds because every add and
            // removal calls notifyDataSetChanged, which rebinds all rows with fresh positions.
            holder.itemView.setOnClickListener(v -> {
                PhotoAdapter.this.onItemClick(position, v);
            });
            // The 0.33 thumbnail asks Glide for a third-size version first, shown over the
            // placeholder until the full image arrives.
            Glide.with(holder.itemView).load(photos.get(position).getPath())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions.placeholderOf(R.mipmap.gr_photo_holder))
                    .thumbnail(0.33F)
                    .into(holder.imageView);
        }



        /**
         * With no listener set, a tap does nothing; otherwise the count is lowered before removal,
         * and the fragment is told after the list has changed.
         */
        private void onItemClick(int position, View v) {
            if (clickListener != null) {
                PhotoItem pathItem = photos.get(position);
                pathItem.setSelectedCount(pathItem.getSelectedCount() - 1);

                removeAt(position);
                clickListener.onItemClicked(pathItem);
            }

        }

        @Override
        public int getItemCount() {
            return photos == null ? 0 : photos.size();
        }

        private void addItem(PhotoItem pathItem) {
            photos.add(pathItem);
            notifyDataSetChanged();
        }

        private void removeItem(PhotoItem pathItem) {
            photos.remove(pathItem);
            notifyDataSetChanged();
        }

        private void removeAt(int index) {
            // Ignores an index at or past the end, for example a tap bound before a change that
            // shortened the list.
            if (index < getItemCount()) {
                photos.remove(index);
                notifyDataSetChanged();
            }
        }

        /**
         * Returns a new list of paths in strip order, empty when nothing is selected.
         */
        private ArrayList<String> getPaths() {
            ArrayList<String> result = new ArrayList<>();
            if (photos != null) {
                for (PhotoItem photoItem : photos) {
                    result.add(photoItem.getPath());
                }
            }
            return result;
        }


        static class PhotoViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;

            PhotoViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.img_photo);
            }
        }
    }


    public interface SelectionCallback {
        void onSelected(ArrayList<String> paths);
    }
}
