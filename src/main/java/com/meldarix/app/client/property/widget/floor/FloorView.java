/*
 * Lays adapter views out as a vertical stack centred on one chosen index and turns vertical swipes
 * into a move of that index by one. fill() rebuilds the children for a window of adapter positions
 * around the index and reports to the listener whether the index is at the top limit, the bottom
 * limit or in between. onLayout places the centred child in the middle of the view and stacks its
 * neighbours outward from it. Touch handling records the down position, takes over the gesture
 * once it moves past the touch slop, and on release steps the index and calls fill() again.
 */
package com.meldarix.app.client.property.widget.floor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A building seen from the side: the floor at mNextAdapterPosition sits in the middle, the floors
 * above and below it are stacked around it, itemSpace apart, at most maxVisibleCount in all. A
 * swipe down shows the floor above, a swipe up the floor below. The first and last items (the
 * roof and the ground) are never centred.
 */
public class FloorView extends ViewGroup {

    /**
     * Called from fill(); top() and bottom() mean the index sits at minPosition() or
     * maxPosition(), so one swipe direction will be ignored.
     */
    public interface OnPositionChangeListener {
        void top();

        void bottom();

        void normal();
    }

    /**
     * The distance a finger must travel before a gesture counts as a swipe and not a tap.
     */
    private final int mTouchSlop;
    private OnPositionChangeListener mListener;
    private FloorViewAdapter<?> mAdapter;
    private int mItemSpace;
    private int mMaxVisibleCount = 3;
    /**
     * The adapter index of the child centred by onLayout.
     */
    private int mNextAdapterPosition;
    /**
     * The adapter index of child 0. onLayout subtracts it from mNextAdapterPosition to find which
     * child to centre.
     */
    private int mFirstPosition;
    /**
     * The y of the last ACTION_DOWN. It is set in onInterceptTouchEvent when a child took the down
     * event and in onTouchEvent when none did.
     */
    private float mDownY;

    public FloorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPositionChangeListener(OnPositionChangeListener listener) {
        mListener = listener;
    }

    public void setItemSpace(int itemSpace) {
        mItemSpace = itemSpace;
    }

    public void setMaxVisibleCount(int maxVisibleCount) {
        mMaxVisibleCount = maxVisibleCount;
    }

    /**
     * Nothing is rebuilt here; the index is used at the next fill(), which only setAdapter and a
     * swipe run.
     */
    public void setCurrentIndex(int index) {
        mNextAdapterPosition = index;
    }

    /**
     * The listener is told the position only if it was set before this call.
     */
    public void setAdapter(FloorViewAdapter<?> adapter) {
        mAdapter = adapter;
        fill();
    }

    public int getmNextAdapterPosition() {
        return mNextAdapterPosition;
    }

    /**
     * The first and last items are kept out of reach only when there are more than two. With 5
     * items the range is 1 to 3; with 2 items it is 0 to 1.
     */
    private int minPosition() {
        return mAdapter.getCount() > 2 ? 1 : 0;
    }

    private int maxPosition() {
        return mAdapter.getCount() > 2 ? mAdapter.getCount() - 2 : mAdapter.getCount() - 1;
    }

    private void fill() {
        removeAllViews();
        // Opens the window (maxVisibleCount - 1) / 2 items above the centre. With the index at 4
        // and 3 visible, children are 3, 4 and 5. With 4 visible, there is one item above and two
        // below. At index 0 the window starts at 0 and the centre is child 0.
        mFirstPosition = Math.max(0, mNextAdapterPosition - (mMaxVisibleCount - 1) / 2);
        int end = Math.min(mAdapter.getCount(), mFirstPosition + mMaxVisibleCount);
        for (int position = mFirstPosition; position < end; position++) {
            // A null convertView is always passed, so every fill builds fresh views.
            addView(mAdapter.getFlowView(position, null, this));
        }
        if (mListener != null) {
            // The top limit is checked first. With a single item, minPosition and maxPosition are
            // both 0, so top() is called.
            if (mNextAdapterPosition <= minPosition()) {
                mListener.top();
            } else if (mNextAdapterPosition >= maxPosition()) {
                mListener.bottom();
            } else {
                mListener.normal();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children get the parent's width spec but an unspecified height, so each one takes its
        // natural height for the stacking done in onLayout.
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // If the window ends before the centred index, for example because the adapter has fewer
        // items, nothing is laid out.
        int center = mNextAdapterPosition - mFirstPosition;
        if (center >= getChildCount()) {
            return;
        }
        View child = getChildAt(center);
        // Example: a view 500 tall with children 100 tall and itemSpace 10. The centre spans 200
        // to 300, the child above starts at 90, and the child below starts at 310.
        int top = (b - t - child.getMeasuredHeight()) / 2;
        int bottom = top + child.getMeasuredHeight();
        layoutChild(child, top, r - l);
        // Each child above is placed one gap plus its own height above the previous top, working
        // outward from the centre.
        for (int i = center - 1; i >= 0; i--) {
            child = getChildAt(i);
            top -= mItemSpace + child.getMeasuredHeight();
            layoutChild(child, top, r - l);
        }
        for (int i = center + 1; i < getChildCount(); i++) {
            child = getChildAt(i);
            // Each child below starts one gap after the running bottom, which then grows by the
            // gap plus that child's height.
            layoutChild(child, bottom + mItemSpace, r - l);
            bottom += mItemSpace + child.getMeasuredHeight();
        }
    }

    private static void layoutChild(View child, int top, int width) {
        // Each child is centred horizontally within the view's width.
        int left = (width - child.getMeasuredWidth()) / 2;
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        }
        // Taps reach the children. Only a move beyond the slop from the down point hands the rest
        // of the gesture to onTouchEvent.
        return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - mDownY) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && mAdapter != null
                && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
            // A greater y on release means the finger moved down, which gives -1. For example,
            // centred on 3, a downward swipe asks for 2, and a move up asks for 4.
            int position = mNextAdapterPosition + (ev.getY() > mDownY ? -1 : 1);
            // Out-of-range steps are dropped without a refill, so the listener hears nothing from
            // them.
            if (position >= minPosition() && position <= maxPosition()) {
                mNextAdapterPosition = position;
                fill();
            }
        }
        // Returning true keeps the move and up events coming, even when only the down reached this
        // view.
        return true;
    }
}
