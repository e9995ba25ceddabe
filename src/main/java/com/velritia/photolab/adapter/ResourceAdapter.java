package com.velritia.photolab.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.velritia.photolab.R;
import com.velritia.photolab.databinding.ResourceItemBinding;

import java.util.ArrayList;

public class ResourceAdapter extends RecyclerView.Adapter<ResourceAdapter.ItemViewHolder> {

    private ArrayList<Integer> resIds;
    private OnItemClickListener listener;

    public ResourceAdapter(ArrayList<Integer> resList, OnItemClickListener listener) {
        this.resIds = resList;
        this.listener = listener;
    }

    private void handleItemClick(ItemViewHolder holder, View v) {
        if (listener != null) {
            // This is the raw adapter position, not the wrapped index into resIds, so the listener
            // must apply the same modulo. It can also be RecyclerView.NO_POSITION.
            int position = holder.getAdapterPosition();
            listener.onItemClick(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // Wraps the raw position into resIds. With 12 ids, position 25 binds index 1. getItemCount
        // returns 0 for an empty list, so this never divides by zero.
        position = position % resIds.size();

        // Set again on every bind. The position is read at click time, so a recycled holder
        // reports its current position.
        holder.binding.rootLayout.setOnClickListener(v -> handleItemClick(holder, v));

        int resId = resIds.get(position);
        Glide.with(holder.itemView)
                .load(resId)
                .into(holder.binding.cartoonImage);
    }

    // a very large count so the list appears endless; positions wrap around resIds
    @Override
    public int getItemCount() {
        return resIds != null && !resIds.isEmpty() ? 100000 : 0;
    }


    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ResourceItemBinding binding = DataBindingUtil.inflate(
                LayoutInflater.from(parent.getContext()),
                R.layout.resource_item,
                parent,
                false);

        ItemViewHolder holder = new ItemViewHolder(binding.getRoot());
        holder.binding = binding;
        return holder;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        ResourceItemBinding binding;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

}
