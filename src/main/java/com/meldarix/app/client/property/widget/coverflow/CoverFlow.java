/*
 * A Gallery subclass with only the XML-inflation constructor, so it can only be created from a
 * layout.
 */
package com.meldarix.app.client.property.widget.coverflow;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery whose children an Arrangement places.
 */
public class CoverFlow extends Gallery {

    public CoverFlow(Context context, AttributeSet attrs) {
        // All behaviour is Gallery's; the attributes come from the layout.
        super(context, attrs);
    }
}
