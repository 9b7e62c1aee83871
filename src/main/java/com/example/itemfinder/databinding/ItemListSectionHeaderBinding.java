/*
 * Binds the item_list_section_header layout, giving typed access to a count label, a name label
 * and a dot view. Both inflate overloads hand their result to bind. bind finds the three children
 * in the order count, dot, name and throws on the first one missing, so a returned binding has no
 * null fields.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;

/**
 * {@link ViewBinding} for {@code item_list_section_header.xml}.
 */
public final class ItemListSectionHeaderBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView categoryCount;

    /**
     * Declared and looked up as plain View, so whatever view type the layout uses for category_dot
     * matches without a failing cast.
     */
    @NonNull
    public final View categoryDot;

    @NonNull
    public final TextView categoryName;

    private ItemListSectionHeaderBinding(@NonNull LinearLayout rootView,
            @NonNull TextView categoryCount, @NonNull View categoryDot,
            @NonNull TextView categoryName) {
        this.rootView = rootView;
        this.categoryCount = categoryCount;
        this.categoryDot = categoryDot;
        this.categoryName = categoryName;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemListSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * With attachToParent false, a given parent still shapes the layout params but the view is
     * left detached. With true and a null parent, the addView call fails.
     */
    @NonNull
    public static ItemListSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_list_section_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemListSectionHeaderBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.category_count;
            TextView categoryCount = ViewBindings.findChildViewById(rootView, id);
            if (categoryCount == null) {
                break missingId;
            }

            id = R.id.category_dot;
            View categoryDot = ViewBindings.findChildViewById(rootView, id);
            if (categoryDot == null) {
                break missingId;
            }

            id = R.id.category_name;
            TextView categoryName = ViewBindings.findChildViewById(rootView, id);
            if (categoryName == null) {
                break missingId;
            }

            // rootView is cast only after all three lookups pass, so a missing child is reported
            // before a wrong root type would be.
            return new ItemListSectionHeaderBinding((LinearLayout) rootView, categoryCount,
                    categoryDot, categoryName);
        }
        // Resolves the id of the failed lookup to its resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
