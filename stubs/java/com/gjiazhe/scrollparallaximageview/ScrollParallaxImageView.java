/*
 * Stand-in for com.gjiazhe.scrollparallaximageview, which no registry serves: an ImageView that
 * redraws as it moves on screen and lets its ParallaxStyle shift the image by where it stands.
 */
package com.gjiazhe.scrollparallaximageview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class ScrollParallaxImageView extends ImageView implements ViewTreeObserver.OnScrollChangedListener {

    public interface ParallaxStyle {
        /** Moves the canvas for a view whose top left stands at (x, y) in its window. */
        void transform(ScrollParallaxImageView view, Canvas canvas, int x, int y);
    }

    private final int[] location = new int[2];
    private ParallaxStyle parallaxStyle;

    public ScrollParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParallaxStyles(ParallaxStyle style) {
        parallaxStyle = style;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onScrollChanged() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (parallaxStyle == null) {
            super.onDraw(canvas);
            return;
        }
        getLocationInWindow(location);
        int saved = canvas.save();
        parallaxStyle.transform(this, canvas, location[0], location[1]);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
