/*
 * Wraps a data binding in a RecyclerView holder, using the binding's root as the item view and
 * keeping the binding for rebinding.
 */
package com.mivorio.dev28487.app291093;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
