/*
 * Binds the item_location_node layout, whose LinearLayout root holds three ImageViews and three
 * TextViews. Callers build it with inflate, which inflates and then delegates, or with bind on a
 * view they already have. bind resolves all six children by id in a fixed order and constructs the
 * object only when none is missing. The fields are final and public, so every view is read
 * directly without further lookups.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;

/**
 * View Binding for R.layout.item_location_node.
 */
public final class ItemLocationNodeBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView locationAddChild;

    @NonNull
    public final TextView locationCount;

    @NonNull
    public final ImageView locationMore;

    @NonNull
    public final TextView locationName;

    @NonNull
    public final TextView locationPath;

    @NonNull
    public final ImageView locationToggle;

    /**
     * Stores the six views exactly as given. Callers cannot reach this constructor, so the
     * non-null guarantee rests entirely on bind.
     */
    private ItemLocationNodeBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView locationAddChild, @NonNull TextView locationCount,
            @NonNull ImageView locationMore, @NonNull TextView locationName,
            @NonNull TextView locationPath, @NonNull ImageView locationToggle) {
        this.rootView = rootView;
        this.locationAddChild = locationAddChild;
        this.locationCount = locationCount;
        this.locationMore = locationMore;
        this.locationName = locationName;
        this.locationPath = locationPath;
        this.locationToggle = locationToggle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Same as the three-argument overload with no parent and no attaching. The root's layout
     * attributes are not applied because there is no parent to build params from.
     */
    @NonNull
    public static ItemLocationNodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLocationNodeBinding inflate(@NonNull LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // parent may be null here, since the one-argument overload passes null. It is only used
        // for layout params, because attaching is done by hand.
        View root = inflater.inflate(R.layout.item_location_node, parent, false);
        // When this is true, parent must be non-null or addView throws NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemLocationNodeBinding bind(@NonNull View rootView) {
        // Holds the id currently being looked up. After an early break, it names the view that was
        // not found.
        int id;
        // The order of lookups decides which id is reported when more than one view is missing.
        // For example, with both location_count and location_path absent, location_count is
        // reported because it is checked first.
        missingId: {
            id = R.id.location_add_child;
            ImageView locationAddChild = ViewBindings.findChildViewById(rootView, id);
            if (locationAddChild == null) {
                break missingId;
            }

            id = R.id.location_count;
            TextView locationCount = ViewBindings.findChildViewById(rootView, id);
            if (locationCount == null) {
                break missingId;
            }

            id = R.id.location_more;
            ImageView locationMore = ViewBindings.findChildViewById(rootView, id);
            if (locationMore == null) {
                break missingId;
            }

            id = R.id.location_name;
            TextView locationName = ViewBindings.findChildViewById(rootView, id);
            if (locationName == null) {
                break missingId;
            }

            id = R.id.location_path;
            TextView locationPath = ViewBindings.findChildViewById(rootView, id);
            if (locationPath == null) {
                break missingId;
            }

            id = R.id.location_toggle;
            ImageView locationToggle = ViewBindings.findChildViewById(rootView, id);
            if (locationToggle == null) {
                break missingId;
            }

            return new ItemLocationNodeBinding((LinearLayout) rootView, locationAddChild,
                    locationCount, locationMore, locationName, locationPath, locationToggle);
        }
        // getResourceName converts the int id into the id's resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
