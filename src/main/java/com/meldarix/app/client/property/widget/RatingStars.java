/*
 * Marks a five-star row by selecting stars rather than setting images, so the selected and
 * unselected looks come from each star's state drawables.
 */
package com.meldarix.app.client.property.widget;

import android.view.View;

import com.meldarix.app.client.property.R;

/**
 * Selects the first grade stars among the rating_a..rating_e views under a container.
 */
public class RatingStars {

    public static void rate(View container, int grade) {
        int[] ids = {R.id.rating_a, R.id.rating_b, R.id.rating_c, R.id.rating_d, R.id.rating_e};
        for (int i = 0; i < ids.length; i++) {
            // Stars with an index below grade are selected. Grade 3 selects a, b and c; grade 0 or
            // less selects none; grade 5 or more selects all five.
            container.findViewById(ids[i]).setSelected(i < grade);
        }
    }
}
