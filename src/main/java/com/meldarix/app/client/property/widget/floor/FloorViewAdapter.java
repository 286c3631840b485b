/*
 * Holds the items of a FloorView in a list that only grows. FloorView reads getCount() and asks
 * getFlowView for positions from 0 to getCount() - 1.
 */
package com.meldarix.app.client.property.widget.floor;

import android.view.View;
import android.view.ViewGroup;

import com.meldarix.app.client.property.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The floors of a FloorView, top floor first.
 */
public abstract class FloorViewAdapter<T> {

    protected BaseActivity mContext;
    private final List<T> mData = new ArrayList<>();

    public FloorViewAdapter(BaseActivity context) {
        mContext = context;
    }

    /**
     * Items added after FloorView.setAdapter appear only when FloorView next runs fill().
     */
    public void addAll(List<T> data) {
        mData.addAll(data);
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    public int getCount() {
        return mData.size();
    }

    /**
     * FloorView always passes null for view, so each call has to build a new view.
     */
    protected abstract View getFlowView(int position, View view, ViewGroup parent);
}
