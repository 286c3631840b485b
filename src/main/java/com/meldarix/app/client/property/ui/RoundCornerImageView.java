/*
 * Clips its drawing to a rounded rectangle rebuilt from the current size on every draw, then lets
 * ImageView draw inside that clip.
 */
package com.meldarix.app.client.property.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to a rounded rectangle whose corner radius is half the shorter side, so a
 * square view shows a circle.
 */
public class RoundCornerImageView extends ImageView {

    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a 200 by 120 view gets radius 60, so its short sides become full
        // semicircles.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        path.reset();
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip must be set before super.onDraw, or the image would be drawn unclipped.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
