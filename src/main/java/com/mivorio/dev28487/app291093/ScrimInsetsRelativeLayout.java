/*
 * Paints a drawable from the theme over the system-window inset strips at a RelativeLayout's
 * edges, above its children. The drawable comes from index 0 of the ScrimInsetsFrameLayout
 * styleable. fitSystemWindows saves a copy of the insets, enables drawing only when a drawable
 * exists and posts an invalidate. draw fills the four edge strips, and the drawable's callback is
 * set only while the view is in a window.
 */
package com.mivorio.dev28487.app291093;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect     insets;
    private Rect     scratchRect = new Rect();

    private InsetsCallback  insetsCallback;

    public interface InsetsCallback {
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the frame-layout styleable; with no drawable at index 0, scrim stays null and draw
        // paints nothing extra.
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
        // Children are drawn first, so the scrim is drawn over them.
        super.draw(canvas);
        int width  = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips at the view's visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scratchRect.set(0, 0, width, insets.top);
            // Example: in a 1080×1920 view with insets top 72, bottom 0, left 0 and right 0, only
            // the top strip 0,0–1080,72 has area. The bottom and side rectangles are empty, so
            // drawing them shows nothing.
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
        // true consumes them, so they are not passed on to the children.
        this.insets = new Rect(insets);
        this.setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // While attached, the drawable can invalidate this view through the callback; clearing
            // it on detach drops the reference.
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
