package com.meldarix.app.client.property.widget.coverflow;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class SemiCircular implements Arrangement {

    Camera mCamera = new Camera();
    int lastDelta;

    SemiCircular() {
    }

    @Override
    public void transformImageBitmap(ImageView child, Transformation t,
                                     int rotation, int offset, CoverFlow cover) {
        // Every save here is paired with the restore at the end, so camera state never carries
        // over between children.
        mCamera.save();
        final Matrix imageMatrix = t.getMatrix();
        int imageHeight = child.getLayoutParams().height;
        int imageWidth = child.getLayoutParams().width;
        int rotationAngle = Math.abs(rotation);

        int height = cover.getHeight() - cover.getPaddingTop()
                - cover.getPaddingBottom();
        int max = height / 2 + cover.getPaddingTop();

        mCamera.translate(0.0f, 0.0f, 100.0f);

        // zoom in on children close to the center
        if (rotationAngle < 60){
            // At 0 degrees this is -120, for a net z of -20 after the earlier 100; at 40 degrees
            // it is -60, for a net z of 40.
            float zoomAmount = (float) (-120 + (rotationAngle * 1.5));
            mCamera.translate(0.0f, 0.0f, zoomAmount);
        }

        mCamera.rotateY(rotation);
        mCamera.getMatrix(imageMatrix);
        imageMatrix.preTranslate(0, -imageHeight/2);

        float x = (-offset-imageWidth);
        int radius = max - max/8;
        // If the absolute value of y exceeds radius, the square root below is NaN and lastDelta
        // becomes 0.
        int y = (int) Math.floor((2.0 * offset / cover.getWidth() * child.getHeight()));

        // horizontal distance on a circle of this radius at height y
        float delta = (float) Math.sqrt(radius * radius - y * y);
        // Only the value for the most recently transformed child is kept for getDelta.
        lastDelta = (int)delta;

        imageMatrix.postTranslate(x+delta-imageWidth/2, y+imageHeight/2);
        mCamera.restore();
    }

    @Override
    public int getDelta(){
        return lastDelta*2;
    }

}
