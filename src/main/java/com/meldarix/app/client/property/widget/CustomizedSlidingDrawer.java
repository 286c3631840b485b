/*
 * Slides a panel vertically by changing its bottom margin inside a RelativeLayout parent, where 0
 * is fully open and -mHeight fully hidden. onInit must be called once layout params exist to start
 * it hidden. Touches go to a GestureDetector whose scroll callback moves the margin directly; on
 * release after a drag, or on a tap, an AsynMove task animates the margin to one end in 20 px
 * steps and then notifies the open or close listener.
 */
package com.meldarix.app.client.property.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.meldarix.app.client.property.R;

public class CustomizedSlidingDrawer extends LinearLayout implements GestureDetector.OnGestureListener {

    private int mHeight;
    /**
     * Step size in pixels; AsynMove also sleeps this many milliseconds between steps.
     */
    private static final int MOVING_DELTA = 20;
    private GestureDetector mGesture = null;
    private float mDistanceY;
    /**
     * Cleared when a drag reaches either end, so a release only animates a drawer left part way.
     */
    private boolean isScrolling = false;

    public CustomizedSlidingDrawer(Context context) {
        super(context);
        init(context);
    }

    public CustomizedSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomizedSlidingDrawer);
        // mHeight is how far the drawer can hide, taken from drawerHeight with a default of
        // 100 px. Built through the single-argument constructor, it stays 0.
        mHeight = (int) a.getDimension(R.styleable.CustomizedSlidingDrawer_drawerHeight, 100);
    }

    private void init(Context context) {
        mGesture = new GestureDetector(context, this);
        // With long press off, holding still before dragging does not stop later scroll callbacks.
        mGesture.setIsLongpressEnabled(false);
    }

    public void onInit() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // The cast needs a RelativeLayout parent; other layout params types throw
        // ClassCastException.
        layoutParams.bottomMargin = -mHeight;
        setLayoutParams(layoutParams);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This runs before the detector sees the up event, using the isScrolling value left by the
        // last scroll.
        if (MotionEvent.ACTION_UP == event.getAction() && isScrolling) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            // The drawer snaps to the nearer end: with mHeight 100, a margin of -60 is past -50
            // and closes, while -40 opens.
            if (layoutParams.bottomMargin < -mHeight / 2) {
                new AsynMove().execute(-MOVING_DELTA);
            } else {
                new AsynMove().execute(MOVING_DELTA);
            }
        }

        return mGesture.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        mDistanceY = 0;
        isScrolling = false;
        // Returning true claims the gesture so that later move and up events keep arriving.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // Only a fully open drawer closes on tap; a hidden or partly open one opens.
        if (layoutParams.bottomMargin >= 0) {
            new AsynMove().execute(-MOVING_DELTA);
        } else {
            new AsynMove().execute(MOVING_DELTA);
        }
        

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(mOnDrawerScrollListener != null) {
            mOnDrawerScrollListener.onDrawerScrollStart();
        }
        isScrolling = true;

        // mDistanceY accumulates over the gesture, and the running total is added to the margin on
        // every event, so movement speeds up as the drag continues. An upward drag gives a
        // positive distanceY and moves the drawer toward open.
        mDistanceY += distanceY;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        layoutParams.bottomMargin += mDistanceY;
        // Clamps the margin to the range -mHeight to 0.
        if (layoutParams.bottomMargin >= 0) {
            isScrolling = false;
            layoutParams.bottomMargin = 0;
        } else if (layoutParams.bottomMargin <= -mHeight) {
            isScrolling = false;
            layoutParams.bottomMargin = -mHeight;
        }

        this.setLayoutParams(layoutParams);
        
        if(mOnDrawerScrollListener != null) {
            mOnDrawerScrollListener.onDrawerScrollEnd();
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float xVelocity, float yVelocity) {
        return false;
    }

    class AsynMove extends AsyncTask<Integer, Integer, Void> {

        @Override
        protected Void doInBackground(Integer... moving) {
            Integer delta = moving[0];
            int time = Math.abs(delta);
            int times = 0;
            // The step count is mHeight divided by the step size, rounded up: mHeight 110 gives 6
            // steps of 20 px, about 120 ms, and mHeight 0 gives no steps, only the listener call.
            if (mHeight % time == 0) {
                times = mHeight / time;
            } else {
                times = mHeight / time + 1;
            }

            for (int i = 0; i < times; i++) {
                publishProgress(delta);
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            
            // These listeners are called on the UI thread, after the last progress step.
            post(new Runnable() {
                @Override
                public void run() {
                    if(delta > 0 && mOnDrawerOpenListener != null) {
                        mOnDrawerOpenListener.onDrawerOpened();
                    }

                    if(delta < 0 && mOnDrawerCloseListener != null) {
                        mOnDrawerCloseListener.onDrawerClosed();
                    }
                }
            });

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... delta) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) CustomizedSlidingDrawer.this.getLayoutParams();
            Integer arg = delta[0];
            // Each step is clamped, so a final partial step stops exactly at -mHeight or 0.
            if (arg < 0) {
                layoutParams.bottomMargin = Math.max(layoutParams.bottomMargin + arg, -mHeight);
            } else {
                layoutParams.bottomMargin = Math.min(layoutParams.bottomMargin + arg, 0);
            }
            CustomizedSlidingDrawer.this.setLayoutParams(layoutParams);

            super.onProgressUpdate(delta);
        }

    }
    
    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    public interface OnDrawerScrollListener {
        void onDrawerScrollStart();
        void onDrawerScrollEnd();
    }
    
    private OnDrawerOpenListener mOnDrawerOpenListener;
    private OnDrawerCloseListener mOnDrawerCloseListener;
    private OnDrawerScrollListener mOnDrawerScrollListener;

    public void setOnDrawerOpenListener(OnDrawerOpenListener onDrawerOpenListener) {
        this.mOnDrawerOpenListener = onDrawerOpenListener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener onDrawerCloseListener) {
        this.mOnDrawerCloseListener = onDrawerCloseListener;
    }
    public void setOnDrawerScrollListener(OnDrawerScrollListener onDrawerScrollListener) {
        this.mOnDrawerScrollListener = onDrawerScrollListener;
    }
}
