/*
 * Default tile binding: writes the title and sets the image to a solid drawable of the
 * tile_placeholder colour, the same for every tile.
 */
package com.mivorio.dev28487.app291093;

import android.graphics.drawable.ColorDrawable;

import com.mivorio.dev28487.app291093.databinding.ItemBinding;

/** Sets the tile's title; with no picture the image is a plain colour. */
public class DefaultItemBindingUtils implements ItemBindingUtils {
    @Override
    public void bind(ItemBinding binding, String title, int position) {
        binding.itemTitle.setText(title);
        binding.itemImage.setImageDrawable(new ColorDrawable(binding.getRoot().getResources().getColor(R.color.tile_placeholder)));
    }
}
