/*
 * Feeds a sectioned RecyclerView from a list of sticker categories. Each category becomes a
 * section: a header showing the group name and lock state, followed by one cell per sticker, with
 * no footer in any section. The base adapter uses the count hooks to lay out sections and calls
 * the bind hooks with a section index and a position within that section. Sticker taps go to the
 * OnStickerClickListener.
 */
package com.velritia.collage.stickers.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.truizlop.sectionedrecyclerview.SectionedRecyclerViewAdapter;

import com.velritia.collage.stickers.info.StickerCategoryInfo;
import com.velritia.collage.stickers.info.StickerInfo;
import com.velritia.collagemaker.R;

import java.util.ArrayList;

public class StickerSectionAdapter extends SectionedRecyclerViewAdapter<StickerHeaderViewHolder, StickerResViewHolder, RecyclerView.ViewHolder> {

    public interface OnStickerClickListener{
        void onStickerClicked(StickerInfo info);
    }

    private ArrayList<StickerCategoryInfo> sections;
    private OnStickerClickListener clickListener;

    public StickerSectionAdapter(ArrayList<StickerCategoryInfo> list) {
        super();
        // The list is kept by reference, not copied; setCategories swaps it and redraws
        // everything.
        this.sections = list;
    }


    @Override
    protected void onBindItemViewHolder(StickerResViewHolder holder, int section, int position) {
        // Any exception while looking up the sticker, such as a null items list or an index beyond
        // it, falls back to binding null. That blanks the image and hides the marker.
        try{
            final StickerInfo sticker = sections.get(section).items.get(position);
            holder.bind(sticker);
            holder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener != null){
                        clickListener.onStickerClicked(sticker);
                    }
                }
            });
        }catch (Exception e){
            holder.bind(null);
        }
    }


    @Override
    protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {

    }

    @Override
    protected void onBindSectionHeaderViewHolder(StickerHeaderViewHolder holder, int section) {
        // The section must be a valid index into sections here; the lock flag comes from
        // isCategoryLocked.
        StickerCategoryInfo info = sections.get(section);
        holder.setTitle(info.getGroupName());
        holder.setLocked(isCategoryLocked(info));
    }

    @Override
    protected StickerResViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_item_sticker_res_holder, parent, false);
        StickerResViewHolder holder = new StickerResViewHolder(root);
        return holder;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        // Never requested, since hasFooterInSection returns false for every section.
        return null;
    }

    @Override
    protected StickerHeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_header_stickerinfo, parent, false);
        StickerHeaderViewHolder holder = new StickerHeaderViewHolder(root);
        return holder;
    }

    @Override
    protected int getItemCountForSection(int section) {
        // An out-of-range section, or a category with null items, counts as zero stickers.
        if(sections != null && section < sections.size()){
            if(sections.get(section).items != null){
                return sections.get(section).items.size();
            }
        }
        return 0;
    }

    @Override
    protected int getSectionCount() {
        if(sections != null){
            return sections.size();
        }

        return 0;
    }

    @Override
    protected boolean hasFooterInSection(int section) {
        return false;
    }

    public void setCategories(ArrayList<StickerCategoryInfo> categories){
        this.sections = categories;
        notifyDataSetChanged();
    }

    public void setOnStickerClickListener(OnStickerClickListener delegate){
        clickListener = delegate;
    }

    /**
     * A missing category counts as unlocked; otherwise the category's VIP flag decides.
     */
    private boolean isCategoryLocked(StickerCategoryInfo cinfo){
        if(cinfo == null){
            return false;
        }

        return cinfo.isVipLocked();
    }
}
