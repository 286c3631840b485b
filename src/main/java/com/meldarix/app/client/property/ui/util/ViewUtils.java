/*
 * Flows a list of views into horizontal rows stacked in the given vertical layout, in list order,
 * each row filling up left to right. The short overloads only fill in defaults (thumbnail spacing
 * as the gap, no width held back) and then call the full form. Each call clears the layout first,
 * so calling again with a new list rebuilds the rows instead of adding to them.
 */
package com.meldarix.app.client.property.ui.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.meldarix.app.client.property.R;

import java.util.List;

/**
 * Lays views out in rows inside a vertical LinearLayout, starting a new row when the next view
 * would pass the screen width less otherWidth.
 */
public class ViewUtils {

    /**
     * Thumbnails, spaced by image_thumbnail_spacing.
     */
    public static void addViews(Context context, LinearLayout layout, List<? extends View> views, int itemWidth, int gravity) {
        // The gap comes from a dimension resource in pixels, so it already fits the screen
        // density.
        addViews(context, layout, views, itemWidth, gravity,
                context.getResources().getDimensionPixelOffset(R.dimen.image_thumbnail_spacing));
    }

    public static void addViews(Context context, LinearLayout layout, List<? extends View> views, int itemWidth, int gravity, int gap) {
        // An otherWidth of 0 lets rows use the full display width.
        addViews(context, layout, views, itemWidth, gravity, gap, 0);
    }

    /**
     * A negative itemWidth (MATCH_PARENT) means each view keeps its own measured width.
     */
    public static void addViews(Context context, LinearLayout layout, List<? extends View> views, int itemWidth, int gravity, int gap, int otherWidth) {
        // Old rows are removed so that repeated calls replace the previous layout.
        layout.removeAllViews();
        // Measured against the display width, not the layout's own width. With a 1080-pixel screen
        // and otherWidth 80, rows hold 1000 pixels.
        int maxWidth = context.getResources().getDisplayMetrics().widthPixels - otherWidth;
        LinearLayout row = null;
        int used = 0;
        for (View view : views) {
            int width = itemWidth;
            // With a negative itemWidth each view is measured without limits, so its natural
            // content width drives wrapping.
            if (width < 0) {
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                width = view.getMeasuredWidth();
            }
            // A new row is started for the first view or when the view would overflow. Example
            // with maxWidth 1000, gap 20 and width 300: the totals go 300, 620, 940, and the
            // fourth view would reach 1260, so it starts a new row. A view wider than maxWidth
            // still gets placed, alone in its own row.
            if (row == null || used + gap + width > maxWidth) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(gravity);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The gap is added above every row except the first, so spacing between rows
                // matches spacing between items.
                rowParams.topMargin = layout.getChildCount() > 0 ? gap : 0;
                layout.addView(row, rowParams);
                // Starting at minus gap cancels the gap added for the first item, which has no
                // left margin, so used then equals that item's width.
                used = -gap;
            }
            ViewGroup.LayoutParams old = view.getLayoutParams();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    itemWidth < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : itemWidth,
                    old != null ? old.height : ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only items after the first in a row get the gap as a left margin, matching how used
            // is counted.
            params.leftMargin = row.getChildCount() > 0 ? gap : 0;
            row.addView(view, params);
            used += gap + width;
        }
    }
}
