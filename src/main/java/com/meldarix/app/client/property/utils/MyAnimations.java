/*
 * Animates the filter buttons: each child of a group slides up from one screen height below its
 * place, staggered and with a bounce, or slides back down and is then hidden. initOffset must run
 * before the slide methods, since they read the screen height it stores. getRotateAnimation makes
 * a centred spin that holds its end angle.
 */
package com.meldarix.app.client.property.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

/**
 * The filter buttons rise from the bottom of the screen one after another, and sink back.
 */
public class MyAnimations {
    /**
     * Shared by all calls and 0 until initOffset runs; at 0 the slides would not move at all.
     */
    private static int yOffset;

    public static void initOffset(Context context) {
        // The full screen height is far enough to start each button off screen.
        yOffset = context.getResources().getDisplayMetrics().heightPixels;
    }

    public static Animation getRotateAnimation(float fromDegrees, float toDegrees, int durationMillis) {
        // The pivot is the view's own centre, at half its width and half its height.
        RotateAnimation rotate = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(durationMillis);
        // Keeps the final angle after the animation ends, instead of snapping back.
        rotate.setFillAfter(true);
        return rotate;
    }

    public static void startAnimationsIn(ViewGroup viewGroup, int durationMillis) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            // Made visible first, since a view hidden by a previous slide-out would otherwise
            // animate unseen.
            child.setVisibility(View.VISIBLE);
            Animation animation = new TranslateAnimation(0, 0, yOffset, 0);
            animation.setDuration(durationMillis);
            // Each child starts 50 ms after the one before it; the fourth child, index 3, waits
            // 150 ms.
            animation.setStartOffset(i * 50);
            // A tension of 2 makes each button pass its place slightly before settling.
            animation.setInterpolator(new OvershootInterpolator(2f));
            child.startAnimation(animation);
        }
    }

    public static void startAnimationsOut(ViewGroup viewGroup, int durationMillis) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            final View child = viewGroup.getChildAt(i);
            // Slides from the view's place down by one screen height.
            Animation animation = new TranslateAnimation(0, 0, 0, yOffset);
            animation.setDuration(durationMillis);
            animation.setStartOffset(i * 50);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // A translate animation without fill-after snaps the view back when it ends,
                    // so hiding it here keeps it off screen.
                    child.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            child.startAnimation(animation);
        }
    }
}
