/*
 * Binds the item_record_card_stacked layout: a MaterialCardView root with an icon and three text
 * views. inflate inflates without attaching, adds the root to parent only on request, and then
 * calls bind. bind resolves stack_icon, stack_index, stack_meta and stack_name in that order and
 * throws on the first one absent.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.card.MaterialCardView;

/**
 * View Binding for R.layout.item_record_card_stacked.
 */
public final class ItemRecordCardStackedBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final ImageView stackIcon;

    @NonNull
    public final TextView stackIndex;

    @NonNull
    public final TextView stackMeta;

    @NonNull
    public final TextView stackName;

    /**
     * Plain field assignment. The checks that make every field non-null live in bind.
     */
    private ItemRecordCardStackedBinding(@NonNull MaterialCardView rootView,
            @NonNull ImageView stackIcon, @NonNull TextView stackIndex,
            @NonNull TextView stackMeta, @NonNull TextView stackName) {
        this.rootView = rootView;
        this.stackIcon = stackIcon;
        this.stackIndex = stackIndex;
        this.stackMeta = stackMeta;
        this.stackName = stackName;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    /**
     * Yields a detached root with no parent layout params.
     */
    @NonNull
    public static ItemRecordCardStackedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemRecordCardStackedBinding inflate(@NonNull LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_record_card_stacked, parent, false);
        if (attachToParent) {
            // Reached only when attachToParent is true, where a null parent throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemRecordCardStackedBinding bind(@NonNull View rootView) {
        int id;
        // Leaving this block early skips the constructor. id still names the lookup that failed,
        // which the code after the block reports.
        missingId: {
            id = R.id.stack_icon;
            ImageView stackIcon = ViewBindings.findChildViewById(rootView, id);
            if (stackIcon == null) {
                break missingId;
            }

            id = R.id.stack_index;
            TextView stackIndex = ViewBindings.findChildViewById(rootView, id);
            if (stackIndex == null) {
                break missingId;
            }

            id = R.id.stack_meta;
            TextView stackMeta = ViewBindings.findChildViewById(rootView, id);
            if (stackMeta == null) {
                break missingId;
            }

            id = R.id.stack_name;
            TextView stackName = ViewBindings.findChildViewById(rootView, id);
            if (stackName == null) {
                break missingId;
            }

            return new ItemRecordCardStackedBinding((MaterialCardView) rootView, stackIcon,
                    stackIndex, stackMeta, stackName);
        }
        // getResourceName turns the int id into the name used in the message, such as the entry
        // for R.id.stack_meta if that view is missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
