/*
 * Binds the sheet_category_picker layout, a NestedScrollView root over eight required descendants:
 * three TextViews, a MaterialButton, two LinearLayouts, a ChipGroup and a ProgressBar. Both
 * inflate overloads funnel into bind. bind resolves all eight views by ID in a fixed order and
 * returns a binding only if every field would be non-null; otherwise it throws with the first ID
 * it failed to find. Callers keep the instance and work on the views through its public fields,
 * with no further lookups.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

public final class SheetCategoryPickerBinding implements ViewBinding {
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final MaterialButton categoryBtnNew;

    @NonNull
    public final TextView categoryEmpty;

    @NonNull
    public final LinearLayout categoryFamilies;

    @NonNull
    public final ChipGroup categoryFrequentChips;

    @NonNull
    public final LinearLayout categoryFrequentSection;

    @NonNull
    public final TextView categoryPickerHint;

    @NonNull
    public final TextView categoryPickerTitle;

    @NonNull
    public final ProgressBar categoryProgress;

    private SheetCategoryPickerBinding(@NonNull NestedScrollView rootView,
            @NonNull MaterialButton categoryBtnNew, @NonNull TextView categoryEmpty,
            @NonNull LinearLayout categoryFamilies, @NonNull ChipGroup categoryFrequentChips,
            @NonNull LinearLayout categoryFrequentSection, @NonNull TextView categoryPickerHint,
            @NonNull TextView categoryPickerTitle, @NonNull ProgressBar categoryProgress) {
        this.rootView = rootView;
        this.categoryBtnNew = categoryBtnNew;
        this.categoryEmpty = categoryEmpty;
        this.categoryFamilies = categoryFamilies;
        this.categoryFrequentChips = categoryFrequentChips;
        this.categoryFrequentSection = categoryFrequentSection;
        this.categoryPickerHint = categoryPickerHint;
        this.categoryPickerTitle = categoryPickerTitle;
        this.categoryProgress = categoryProgress;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetCategoryPickerBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater drops the root element's layout_ attributes; prefer the
        // three-argument overload when the container is known.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetCategoryPickerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is forced to false so the inflater returns the NestedScrollView itself,
        // which bind needs. The requested attachment happens in addView below and requires a
        // non-null parent.
        View root = inflater.inflate(R.layout.sheet_category_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SheetCategoryPickerBinding bind(@NonNull View rootView) {
        int id;
        // id is updated before each lookup, so after a break it holds the failing ID. Lookups run
        // in alphabetical order of the ID names, starting with category_btn_new, so with several
        // views absent the first in that order is reported.
        missingId: {
            id = R.id.category_btn_new;
            // The found view is assigned to a typed local, so a view that exists under this ID but
            // has another class throws ClassCastException rather than taking the missing-ID path.
            MaterialButton categoryBtnNew = ViewBindings.findChildViewById(rootView, id);
            if (categoryBtnNew == null) {
                break missingId;
            }

            id = R.id.category_empty;
            TextView categoryEmpty = ViewBindings.findChildViewById(rootView, id);
            if (categoryEmpty == null) {
                break missingId;
            }

            id = R.id.category_families;
            LinearLayout categoryFamilies = ViewBindings.findChildViewById(rootView, id);
            if (categoryFamilies == null) {
                break missingId;
            }

            id = R.id.category_frequent_chips;
            ChipGroup categoryFrequentChips = ViewBindings.findChildViewById(rootView, id);
            if (categoryFrequentChips == null) {
                break missingId;
            }

            // The section and its chip group are each found by searching all descendants of
            // rootView. bind therefore does not depend on how they are nested, but it does require
            // both.
            id = R.id.category_frequent_section;
            LinearLayout categoryFrequentSection = ViewBindings.findChildViewById(rootView, id);
            if (categoryFrequentSection == null) {
                break missingId;
            }

            id = R.id.category_picker_hint;
            TextView categoryPickerHint = ViewBindings.findChildViewById(rootView, id);
            if (categoryPickerHint == null) {
                break missingId;
            }

            id = R.id.category_picker_title;
            TextView categoryPickerTitle = ViewBindings.findChildViewById(rootView, id);
            if (categoryPickerTitle == null) {
                break missingId;
            }

            id = R.id.category_progress;
            ProgressBar categoryProgress = ViewBindings.findChildViewById(rootView, id);
            if (categoryProgress == null) {
                break missingId;
            }

            // The cast assumes a NestedScrollView root; another root type throws
            // ClassCastException, but only after all eight lookups have succeeded.
            return new SheetCategoryPickerBinding((NestedScrollView) rootView, categoryBtnNew,
                    categoryEmpty, categoryFamilies, categoryFrequentChips, categoryFrequentSection,
                    categoryPickerHint, categoryPickerTitle, categoryProgress);
        }
        // Reached only by a break. For example, if category_progress is absent while the other
        // seven exist, id is R.id.category_progress and the message ends with that ID's full
        // resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
