/*
 * Frame layout that paints a drawable, taken from the insetForeground attribute, over the edge
 * strips covered by window insets. Drawing is off after construction. fitSystemWindows stores the
 * insets, turns drawing on when a drawable exists and asks for a redraw, and draw then paints four
 * strips over the children. The drawable's invalidation callback follows the view's window
 * attachment.
 */
package com.zalvolor.refaatmohmdmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e.
 * the area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrim;
    private Rect insets;
    /**
     * Reused for every strip on every frame, so drawing allocates no rectangles.
     */
    private Rect scrimRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray attrArray =
                context.obtainStyledAttributes(
                        attrs,
                        R.styleable.ScrimInsetsFrameLayout,
                        defStyle, 0);
        if (attrArray == null) {
            return;
        }
        scrim = attrArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        attrArray.recycle();
        /* Nothing is drawn until the insets are known; fitSystemWindows enables drawing. */
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the scrim lands on top of them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            // Example: a 1080×1920 view with insets top 63, bottom 126 and sides 0 gets a top
            // strip over rows 0–63, a bottom strip over rows 1794–1920, and side strips over rows
            // 63–1794, so corners are painted once; restoreToCount undoes the translation.
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips at the visible edges of a scrolled
            // view.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimRect.set(0, 0, width, insets.top);
            scrim.setBounds(scrimRect);
            scrim.draw(canvas);

            // Bottom
            scrimRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimRect);
            scrim.draw(canvas);

            // Left
            scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimRect);
            scrim.draw(canvas);

            // Right
            scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimRect);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied so later changes to the caller's Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets consumed, and since super is not called, no padding is
        // applied for them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Lets the drawable invalidate this view, for example when it animates;
            // onDetachedFromWindow clears it, so the drawable stops referring to the view.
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

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {

    }

}
