/*
 * Makes a TextView always report itself as focused, so marquee scrolling runs without real focus.
 * Focus-change events reach TextView only when focus is gained, so losing focus is never handled
 * by the base class.
 */
package com.mivorio.dev28487.app291093;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    /*
     * Constructors
     */

    public ScrollingTextView (Context context) {
        super(context);
    }

    public ScrollingTextView (Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * Following are to cause android to scroll the TextView
     */
    @Override
    public boolean isFocused() {
        // TextView checks focus to decide whether to run the marquee, so this keeps it scrolling.
        return(true);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // A loss of focus is swallowed here, so TextView never acts on it.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused) {
             super.onWindowFocusChanged(focused);
        }
    }
}
