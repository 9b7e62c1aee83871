/*
 * Binds the item_shelf_cell layout, whose root MaterialCardView also serves as the shelfCard
 * field, with an ImageView and three TextViews inside it. Either inflate overload ends in bind.
 * bind fetches each child by ID and returns a fully populated binding, or throws with the first
 * absent ID.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemShelfCellBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    /**
     * This is the same object that getRoot returns; bind takes it by casting the root, not by a
     * child lookup.
     */
    @NonNull
    public final MaterialCardView shelfCard;

    @NonNull
    public final TextView shelfCount;

    @NonNull
    public final ImageView shelfIcon;

    @NonNull
    public final TextView shelfName;

    @NonNull
    public final TextView shelfPreview;

    private ItemShelfCellBinding(@NonNull MaterialCardView rootView,
            @NonNull MaterialCardView shelfCard, @NonNull TextView shelfCount,
            @NonNull ImageView shelfIcon, @NonNull TextView shelfName,
            @NonNull TextView shelfPreview) {
        this.rootView = rootView;
        this.shelfCard = shelfCard;
        this.shelfCount = shelfCount;
        this.shelfIcon = shelfIcon;
        this.shelfName = shelfName;
        this.shelfPreview = shelfPreview;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemShelfCellBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemShelfCellBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params, and attachment happens separately, so bind
        // always receives the inflated card. A true attachToParent with a null parent fails at
        // addView.
        View root = inflater.inflate(R.layout.item_shelf_cell, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemShelfCellBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The root is cast before any lookup, so a root that is not a MaterialCardView throws
            // ClassCastException before any missing child can be reported.
            MaterialCardView shelfCard = (MaterialCardView) rootView;

            // id is set before each lookup, so after a break it names the failing view. Lookups
            // run count, icon, name, preview, and the first absent one in that order is reported.
            id = R.id.shelf_count;
            TextView shelfCount = ViewBindings.findChildViewById(rootView, id);
            if (shelfCount == null) {
                break missingId;
            }

            id = R.id.shelf_icon;
            ImageView shelfIcon = ViewBindings.findChildViewById(rootView, id);
            if (shelfIcon == null) {
                break missingId;
            }

            id = R.id.shelf_name;
            TextView shelfName = ViewBindings.findChildViewById(rootView, id);
            if (shelfName == null) {
                break missingId;
            }

            id = R.id.shelf_preview;
            TextView shelfPreview = ViewBindings.findChildViewById(rootView, id);
            if (shelfPreview == null) {
                break missingId;
            }

            return new ItemShelfCellBinding((MaterialCardView) rootView, shelfCard, shelfCount,
                    shelfIcon, shelfName, shelfPreview);
        }
        // Only reached via break. For example, a cell lacking shelf_icon leaves id as
        // R.id.shelf_icon, and the exception message carries that ID's resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
