/*
 * Stacks a zero-height header, the content view and a zero-height footer. Touch interception
 * watches drags at the content's top or bottom edge, grows the header or footer by half the drag,
 * and on release either starts a refresh, notifying the listener, or shrinks it back. The caller
 * must end each refresh with onPullDownRefreshComplete or onPullUpRefreshComplete, since gestures
 * are ignored while either side is refreshing.
 */
package com.meldarix.app.client.property.support.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldarix.app.client.property.R;

/**
 * A header, the refreshable view and a footer stacked vertically. Pulling the header down past its
 * content size refreshes; pulling the footer up (or scrolling to the end) loads more.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private final LoadingLayout mHeader;
    private final LoadingLayout mFooter;
    private final int mTouchSlop;
    private OnRefreshListener<T> mListener;
    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled;
    private boolean mScrollLoadEnabled;
    private float mDownY;
    /**
     * The header or footer dragged in the current gesture, or null when no pull is under way; it
     * decides both whether touches are intercepted and which side onTouchEvent resizes.
     */
    private LoadingLayout mPulling;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = new LoadingLayout(context, R.string.pull_to_refresh_pull_down);
        mFooter = new LoadingLayout(context, R.string.pull_to_refresh_pull_up);
        // createRefreshableView runs inside this constructor, before any subclass field
        // initialiser or constructor body, so implementations must not rely on their own fields.
        mRefreshableView = createRefreshableView(context);
        // Header and footer start at height 0, and the content has weight 1, so it fills whatever
        // space they leave.
        addView(mHeader, LayoutParams.MATCH_PARENT, 0);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(mFooter, LayoutParams.MATCH_PARENT, 0);
    }

    protected abstract T createRefreshableView(Context context);

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        mPullRefreshEnabled = enabled;
    }

    public void setPullLoadEnabled(boolean enabled) {
        mPullLoadEnabled = enabled;
    }

    public void setScrollLoadEnabled(boolean enabled) {
        mScrollLoadEnabled = enabled;
    }

    /**
     * Shows the header as refreshing and calls onPullDownToRefresh after the delay.
     */
    public void doPullRefreshing(boolean smoothScroll, long delayMillis) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // postDelayed runs this on the view's UI thread, so the listener is called there
                // too.
                startRefreshing(mHeader);
            }
        }, delayMillis);
    }

    public void onPullDownRefreshComplete() {
        reset(mHeader);
    }

    public void onPullUpRefreshComplete() {
        reset(mFooter);
    }

    /**
     * Called by subclasses when the refreshable view has been scrolled to its end.
     */
    protected void onScrolledToEnd() {
        // Skipped while either side is refreshing, so reaching the end again during a load doesn't
        // fire a second onPullUpToRefresh.
        if (mScrollLoadEnabled && !isRefreshing()) {
            startRefreshing(mFooter);
        }
    }

    private boolean isRefreshing() {
        return mHeader.getState() == ILoadingLayout.State.REFRESHING
                || mFooter.getState() == ILoadingLayout.State.REFRESHING;
    }

    private void startRefreshing(LoadingLayout layout) {
        layout.setState(ILoadingLayout.State.REFRESHING);
        // While refreshing, the layout is held at its content size rather than at the height of
        // the drag.
        setSize(layout, layout.getContentSize());
        if (mListener != null) {
            if (layout == mHeader) {
                mListener.onPullDownToRefresh(this);
            } else {
                mListener.onPullUpToRefresh(this);
            }
        }
    }

    private void reset(LoadingLayout layout) {
        layout.setState(ILoadingLayout.State.RESET);
        setSize(layout, 0);
    }

    private static void setSize(View view, int height) {
        view.getLayoutParams().height = height;
        view.requestLayout();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While refreshing, touches pass straight to the children, so no new pull can begin until
        // a completion method resets the layout.
        if (isRefreshing()) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownY = ev.getY();
            mPulling = null;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - mDownY;
            // A pull starts only after the finger passes the touch slop with the content at its
            // edge: canScrollVertically(-1) being false means it is at the top, and (1) being
            // false means the bottom.
            if (dy > mTouchSlop && mPullRefreshEnabled && !mRefreshableView.canScrollVertically(-1)) {
                mPulling = mHeader;
            } else if (dy < -mTouchSlop && mPullLoadEnabled && !mRefreshableView.canScrollVertically(1)) {
                mPulling = mFooter;
            }
        }
        // Once true, the rest of the gesture goes to this view's onTouchEvent instead of the
        // content.
        return mPulling != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPulling == null) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Half the finger's travel, signed so that pulling away from the edge is positive for
            // either side; e.g. a 240px drag down on the header gives 120.
            float distance = (ev.getY() - mDownY) * (mPulling == mHeader ? 1 : -1) / 2;
            // A negative distance, from moving back past the start point, is clamped to height 0.
            setSize(mPulling, (int) Math.max(0, distance));
            mPulling.onPull(distance);
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // With a 50dp content size at density 2 (100px), a 120px pull is past it and refreshes
            // on release, while an 80px pull just collapses.
            if (mPulling.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH) {
                startRefreshing(mPulling);
            } else {
                reset(mPulling);
            }
            mPulling = null;
        }
        return true;
    }

    private static class LoadingLayout extends TextView implements ILoadingLayout {

        private final int mPullRid;
        private State mState = State.NONE;

        LoadingLayout(Context context, int pullRid) {
            super(context);
            mPullRid = pullRid;
            setGravity(Gravity.CENTER);
        }

        @Override
        public State getState() {
            return mState;
        }

        @Override
        public void setState(State state) {
            mState = state;
            if (state == State.PULL_TO_REFRESH) {
                setText(mPullRid);
            } else if (state == State.RELEASE_TO_REFRESH) {
                setText(R.string.pull_to_refresh_release);
            } else if (state == State.REFRESHING) {
                setText(R.string.pull_to_refresh_refreshing);
            } else {
                setText("");
            }
        }

        @Override
        public void onPull(float scrollY) {
            State state = scrollY > getContentSize() ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
            // The text is set only when the state actually changes, not on every move event.
            if (state != mState) {
                setState(state);
            }
        }

        @Override
        public int getContentSize() {
            // 50 density-independent pixels in device pixels, e.g. 100 at density 2; this is both
            // the release threshold and the height held while refreshing.
            return (int) (50 * getResources().getDisplayMetrics().density);
        }
    }
}
