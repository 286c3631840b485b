/*
 * Contract for placing a cover-flow child by writing its Transformation matrix and reporting an
 * integer delta.
 */
package com.meldarix.app.client.property.widget.coverflow;

import android.view.animation.Transformation;
import android.widget.ImageView;

public interface Arrangement {
    void transformImageBitmap(ImageView child, Transformation t,
                              int rotation, int offset, CoverFlow parent);

    int getDelta();
}
