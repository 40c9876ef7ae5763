/*
 * Paints a drawable from the theme over the system-window inset strips at a LinearLayout's edges,
 * after its children are drawn. The drawable is read from index 0 of the ScrimInsetsFrameLayout
 * styleable. fitSystemWindows stores the insets, enables drawing only when a drawable exists and
 * requests a redraw. draw then covers the top, bottom, left and right strips, and the drawable's
 * callback is set only while the view is attached.
 */
package com.mivorio.dev28487.app291093;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrim;
    private Rect     insets;
    private Rect     scratchRect = new Rect();

    private InsetsCallback  insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the same styleable as the frame-layout variant; without a drawable at index 0,
        // scrim stays null and no strips are painted.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }

        scrim = array.getDrawable(0);
        array.recycle();

        // Drawing stays off until fitSystemWindows supplies insets and finds a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the scrim covers them inside the inset strips.
        super.draw(canvas);
        int width  = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips at the visible edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scratchRect.set(0, 0, width, insets.top);
            // Example: in a 720×1280 view with top inset 48 and left inset 30, the top strip is
            // 0,0–720,48 and the left strip is 0,48–30,1280. The side strips start below the top
            // strip, so corners are not painted twice.
            scrim.setBounds(scratchRect);
            scrim.draw(canvas);

            // Bottom
            scratchRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scratchRect);
            scrim.draw(canvas);

            // Left
            scratchRect.set(0,               insets.top,
                            insets.left,     height - insets.bottom);
            scrim.setBounds(scratchRect);
            scrim.draw(canvas);

            // Right
            scratchRect.set(width - insets.right,   insets.top,
                            width,                  height - insets.bottom);
            scrim.setBounds(scratchRect);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the insets so later changes to the passed Rect do not move the strips; returning
        // true consumes them, so children are not padded by them.
        this.insets = new Rect(insets);
        this.setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // While attached, the drawable invalidates this view through the callback; clearing it
            // on detach releases the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }
}
