/*
 * Holds the three views of one dashboard tile. They are looked up once by id when the layout is
 * inflated, so adapters reach them without searching the view tree again.
 */
package com.mivorio.dev28487.app291093.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivorio.dev28487.app291093.R;

/** Binding for layout item.xml, in the form the binding compiler generates. */
public class ItemBinding extends ViewDataBinding {
    public final ConstraintLayout itemRoot;
    public final ImageView itemImage;
    public final TextView itemTitle;

    private ItemBinding(View root) {
        super(root);
        // findViewById returns null when the layout lacks the id, so a renamed view shows up later
        // as a null field rather than here.
        itemRoot = (ConstraintLayout) root.findViewById(R.id.item_root);
        itemImage = (ImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static ItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return new ItemBinding(inflater.inflate(R.layout.item, root, attachToRoot));
    }
}
