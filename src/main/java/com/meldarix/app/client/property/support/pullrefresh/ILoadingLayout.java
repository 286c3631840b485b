package com.meldarix.app.client.property.support.pullrefresh;

public interface ILoadingLayout {

    /**
     * Get the state of the Loading View
     *
     * @return State State
     */
    State getState();

    /**
     * Set the state of the Loading View
     *
     * @param state - State
     */
    void setState(State state);

    /**
     * Notification of the progress of the overscroll.
     *
     * @param scrollY - Current scroll position. 0 = default
     */
    void onPull(float scrollY);

    int getContentSize();

    /**
     * LOADING is deprecated; keep new state changes to the other values.
     */
    enum State {
        NONE, RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, @Deprecated LOADING, NO_MORE_DATA,
    }
}
