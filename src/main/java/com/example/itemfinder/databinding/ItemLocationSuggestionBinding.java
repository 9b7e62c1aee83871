/*
 * Binds the item_location_suggestion layout, whose root is a MaterialCardView, and exposes three
 * TextViews and a MaterialCheckBox as fields. The private constructor is reached only through
 * bind, which both inflate overloads call after inflating. bind checks action, check, reason and
 * title in that order and throws on the first one absent. A returned binding therefore always has
 * all four views.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;

/**
 * View Binding for R.layout.item_location_suggestion.
 */
public final class ItemLocationSuggestionBinding implements ViewBinding {
    /**
     * Exposed through getRoot and typed as MaterialCardView, so callers can use card methods
     * without casting.
     */
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final TextView suggestionAction;

    @NonNull
    public final MaterialCheckBox suggestionCheck;

    @NonNull
    public final TextView suggestionReason;

    @NonNull
    public final TextView suggestionTitle;

    private ItemLocationSuggestionBinding(@NonNull MaterialCardView rootView,
            @NonNull TextView suggestionAction, @NonNull MaterialCheckBox suggestionCheck,
            @NonNull TextView suggestionReason, @NonNull TextView suggestionTitle) {
        this.rootView = rootView;
        this.suggestionAction = suggestionAction;
        this.suggestionCheck = suggestionCheck;
        this.suggestionReason = suggestionReason;
        this.suggestionTitle = suggestionTitle;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemLocationSuggestionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLocationSuggestionBinding inflate(@NonNull LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // parent only supplies layout params here. Attaching is the separate step that follows.
        View root = inflater.inflate(R.layout.item_location_suggestion, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemLocationSuggestionBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out of this block with id set to that view's id. For example,
        // if suggestion_check is missing, suggestion_action has already passed, id equals
        // R.id.suggestion_check, and suggestion_reason and suggestion_title are never searched.
        missingId: {
            id = R.id.suggestion_action;
            TextView suggestionAction = ViewBindings.findChildViewById(rootView, id);
            if (suggestionAction == null) {
                break missingId;
            }

            id = R.id.suggestion_check;
            MaterialCheckBox suggestionCheck = ViewBindings.findChildViewById(rootView, id);
            if (suggestionCheck == null) {
                break missingId;
            }

            id = R.id.suggestion_reason;
            TextView suggestionReason = ViewBindings.findChildViewById(rootView, id);
            if (suggestionReason == null) {
                break missingId;
            }

            id = R.id.suggestion_title;
            TextView suggestionTitle = ViewBindings.findChildViewById(rootView, id);
            if (suggestionTitle == null) {
                break missingId;
            }

            // The cast runs after every child was found. A root that is not a card throws
            // ClassCastException here instead of the missing-view error.
            return new ItemLocationSuggestionBinding((MaterialCardView) rootView, suggestionAction,
                    suggestionCheck, suggestionReason, suggestionTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The message is the fixed prefix plus the resource name, so the failure says which id the
        // layout lacks.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
