/*
 * The one hook a dashboard uses to fill a tile from its title and position.
 */
package com.mivorio.dev28487.app291093;

import com.mivorio.dev28487.app291093.databinding.ItemBinding;

/** Fills a dashboard tile's binding. */
public interface ItemBindingUtils {
    void bind(ItemBinding binding, String title, int position);
}
