/*
 * Passes its views straight to BasePagerAdapter and adds no behaviour, so pages keep list order.
 */
package com.meldarix.app.client.property.widget.vertical;

import android.view.View;

import java.util.List;

/**
 * The pages of a VerticalViewPager, top page first.
 */
public class VerticalAdapter extends BasePagerAdapter {

    public VerticalAdapter(List<View> views) {
        super(views);
    }
}
