/*
 * Supplies a page whose view is an empty View with no content, so whatever lies behind the page
 * shows through.
 */
package com.meldarix.app.client.property.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * An empty see-through page of the main cover.
 */
public class TransparentFragment extends Fragment {

    /**
     * Takes no arguments, and each call returns a new instance.
     */
    public static TransparentFragment newInstance() {
        return new TransparentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout is inflated, so there are no child views to find or restore.
        return new View(getActivity());
    }
}
