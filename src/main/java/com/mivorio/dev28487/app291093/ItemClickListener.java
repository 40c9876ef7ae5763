/*
 * Callback for a tap on a tile, given the tapped view and its holder.
 */
package com.mivorio.dev28487.app291093;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, ItemViewHolder holder);
}
