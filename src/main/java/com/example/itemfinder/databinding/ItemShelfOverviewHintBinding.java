/*
 * Binds the item_shelf_overview_hint layout, whose root is itself the single TextView. There are
 * no child lookups, and shelfOverviewHint and getRoot return the same object.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.example.itemfinder.R;

public final class ItemShelfOverviewHintBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView shelfOverviewHint;

    private ItemShelfOverviewHintBinding(@NonNull TextView rootView,
            @NonNull TextView shelfOverviewHint) {
        this.rootView = rootView;
        this.shelfOverviewHint = shelfOverviewHint;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemShelfOverviewHintBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemShelfOverviewHintBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to addView below, so bind gets the inflated TextView rather than the
        // parent.
        View root = inflater.inflate(R.layout.item_shelf_overview_hint, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemShelfOverviewHintBinding bind(@NonNull View rootView) {
        // This bind has no lookup that would fail on a null root, so it checks for null
        // explicitly; the message names only the parameter.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // Throws ClassCastException if rootView is not a TextView; the same reference fills both
        // constructor arguments.
        TextView view = (TextView) rootView;
        return new ItemShelfOverviewHintBinding((TextView) rootView, view);
    }
}
