/*
 * Stand-in for com.gjiazhe.scrollparallaximageview, which no registry serves: enlarges the image
 * a little and moves it up or down by how far the view stands from the middle of the screen.
 */
package com.gjiazhe.scrollparallaximageview.parallaxstyle;

import android.graphics.Canvas;

import com.gjiazhe.scrollparallaximageview.ScrollParallaxImageView;

public class VerticalMovingStyle implements ScrollParallaxImageView.ParallaxStyle {
    private static final float ZOOM = 1.2f;

    @Override
    public void transform(ScrollParallaxImageView view, Canvas canvas, int x, int y) {
        float half = view.getResources().getDisplayMetrics().heightPixels / 2f;
        // -1 at the top of the screen, 1 at the bottom
        float progress = Math.max(-1f, Math.min(1f, (y + view.getHeight() / 2f - half) / half));
        float spare = view.getHeight() * (ZOOM - 1) / 2;
        canvas.scale(ZOOM, ZOOM, view.getWidth() / 2f, view.getHeight() / 2f);
        canvas.translate(0, -progress * spare / ZOOM);
    }
}
