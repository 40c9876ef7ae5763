/*
 * RecyclerView that lets go of its adapter as soon as it is detached from its window.
 */
package com.mivorio.dev28487.app291093;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the views currently shown, so none stay attached
        // to the old adapter.
        swapAdapter(null, true);
    }
}
