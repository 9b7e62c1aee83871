/*
 * Binds the sheet_item_edit layout, a NestedScrollView root over twenty-one required descendants,
 * each exposed as a public final field: five Buttons, four EditTexts, two Spinners, seven
 * TextViews, an ImageView and two LinearLayouts. Both inflate overloads feed the inflated root to
 * bind. bind resolves every child by ID in a fixed sequence and returns a binding only when all of
 * them exist; otherwise it throws with the first ID not found. Because none is optional, every
 * field can be used without null checks for the life of the binding.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;

public final class SheetItemEditBinding implements ViewBinding {
    /**
     * Handed out by getRoot; it is the same view that bind received, cast to NestedScrollView.
     */
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final LinearLayout borrowSection;

    @NonNull
    public final Button btnCancel;

    @NonNull
    public final Button btnPickImage;

    @NonNull
    public final Button btnQtyMinus;

    @NonNull
    public final Button btnQtyPlus;

    @NonNull
    public final Button btnSave;

    @NonNull
    public final ImageView editPreview;

    @NonNull
    public final TextView editTitle;

    @NonNull
    public final TextView fieldCategory;

    @NonNull
    public final TextView fieldExpiry;

    @NonNull
    public final TextView fieldLocation;

    /**
     * Four fields share the EditText type, so a layout that swaps two of these IDs still binds
     * without error and the fields simply point at the wrong inputs.
     */
    @NonNull
    public final EditText inputBorrowedTo;

    @NonNull
    public final EditText inputName;

    @NonNull
    public final EditText inputQuantity;

    @NonNull
    public final EditText inputRemark;

    @NonNull
    public final TextView locationHistoryLines;

    @NonNull
    public final LinearLayout locationHistorySection;

    /**
     * Both spinners share a type, so as with the EditTexts, swapped IDs would bind silently.
     */
    @NonNull
    public final Spinner spinnerGroup;

    @NonNull
    public final Spinner spinnerStatus;

    @NonNull
    public final TextView textQuantityUnit;

    @NonNull
    public final TextView textQuantityZeroHint;

    /**
     * Only bind calls this, and it does so after each argument has been checked for null.
     */
    private SheetItemEditBinding(@NonNull NestedScrollView rootView,
            @NonNull LinearLayout borrowSection, @NonNull Button btnCancel,
            @NonNull Button btnPickImage, @NonNull Button btnQtyMinus, @NonNull Button btnQtyPlus,
            @NonNull Button btnSave, @NonNull ImageView editPreview, @NonNull TextView editTitle,
            @NonNull TextView fieldCategory, @NonNull TextView fieldExpiry,
            @NonNull TextView fieldLocation, @NonNull EditText inputBorrowedTo,
            @NonNull EditText inputName, @NonNull EditText inputQuantity,
            @NonNull EditText inputRemark, @NonNull TextView locationHistoryLines,
            @NonNull LinearLayout locationHistorySection, @NonNull Spinner spinnerGroup,
            @NonNull Spinner spinnerStatus, @NonNull TextView textQuantityUnit,
            @NonNull TextView textQuantityZeroHint) {
        this.rootView = rootView;
        this.borrowSection = borrowSection;
        this.btnCancel = btnCancel;
        this.btnPickImage = btnPickImage;
        this.btnQtyMinus = btnQtyMinus;
        this.btnQtyPlus = btnQtyPlus;
        this.btnSave = btnSave;
        this.editPreview = editPreview;
        this.editTitle = editTitle;
        this.fieldCategory = fieldCategory;
        this.fieldExpiry = fieldExpiry;
        this.fieldLocation = fieldLocation;
        this.inputBorrowedTo = inputBorrowedTo;
        this.inputName = inputName;
        this.inputQuantity = inputQuantity;
        this.inputRemark = inputRemark;
        this.locationHistoryLines = locationHistoryLines;
        this.locationHistorySection = locationHistorySection;
        this.spinnerGroup = spinnerGroup;
        this.spinnerStatus = spinnerStatus;
        this.textQuantityUnit = textQuantityUnit;
        this.textQuantityZeroHint = textQuantityZeroHint;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetItemEditBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent the inflater ignores the root element's layout_ attributes; use the
        // three-argument overload when the container is known.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetItemEditBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is always false here, so the inflater returns the NestedScrollView rather
        // than the parent. Any attachment is done by addView, which throws if parent is null.
        View root = inflater.inflate(R.layout.sheet_item_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SheetItemEditBinding bind(@NonNull View rootView) {
        int id;
        // id is reassigned before every lookup, so a break leaves it holding the ID just searched.
        // Lookups run in alphabetical order of the ID names, from borrow_section to
        // text_quantity_zero_hint, so when several views are absent the first in that order is
        // reported.
        missingId: {
            id = R.id.borrow_section;
            // The generic lookup is assigned to a typed local, so a view that exists but has a
            // different class throws ClassCastException here instead of reaching the missing-ID
            // path.
            LinearLayout borrowSection = ViewBindings.findChildViewById(rootView, id);
            if (borrowSection == null) {
                break missingId;
            }

            id = R.id.btn_cancel;
            Button btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.btn_pick_image;
            Button btnPickImage = ViewBindings.findChildViewById(rootView, id);
            if (btnPickImage == null) {
                break missingId;
            }

            id = R.id.btn_qty_minus;
            Button btnQtyMinus = ViewBindings.findChildViewById(rootView, id);
            if (btnQtyMinus == null) {
                break missingId;
            }

            id = R.id.btn_qty_plus;
            Button btnQtyPlus = ViewBindings.findChildViewById(rootView, id);
            if (btnQtyPlus == null) {
                break missingId;
            }

            id = R.id.btn_save;
            Button btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.edit_preview;
            ImageView editPreview = ViewBindings.findChildViewById(rootView, id);
            if (editPreview == null) {
                break missingId;
            }

            id = R.id.edit_title;
            TextView editTitle = ViewBindings.findChildViewById(rootView, id);
            if (editTitle == null) {
                break missingId;
            }

            id = R.id.field_category;
            TextView fieldCategory = ViewBindings.findChildViewById(rootView, id);
            if (fieldCategory == null) {
                break missingId;
            }

            id = R.id.field_expiry;
            TextView fieldExpiry = ViewBindings.findChildViewById(rootView, id);
            if (fieldExpiry == null) {
                break missingId;
            }

            id = R.id.field_location;
            TextView fieldLocation = ViewBindings.findChildViewById(rootView, id);
            if (fieldLocation == null) {
                break missingId;
            }

            id = R.id.input_borrowed_to;
            EditText inputBorrowedTo = ViewBindings.findChildViewById(rootView, id);
            if (inputBorrowedTo == null) {
                break missingId;
            }

            id = R.id.input_name;
            EditText inputName = ViewBindings.findChildViewById(rootView, id);
            if (inputName == null) {
                break missingId;
            }

            id = R.id.input_quantity;
            EditText inputQuantity = ViewBindings.findChildViewById(rootView, id);
            if (inputQuantity == null) {
                break missingId;
            }

            id = R.id.input_remark;
            EditText inputRemark = ViewBindings.findChildViewById(rootView, id);
            if (inputRemark == null) {
                break missingId;
            }

            // location_history_lines and location_history_section are looked up separately from
            // the root. Each must exist, regardless of whether one is nested inside the other.
            id = R.id.location_history_lines;
            TextView locationHistoryLines = ViewBindings.findChildViewById(rootView, id);
            if (locationHistoryLines == null) {
                break missingId;
            }

            id = R.id.location_history_section;
            LinearLayout locationHistorySection = ViewBindings.findChildViewById(rootView, id);
            if (locationHistorySection == null) {
                break missingId;
            }

            id = R.id.spinner_group;
            Spinner spinnerGroup = ViewBindings.findChildViewById(rootView, id);
            if (spinnerGroup == null) {
                break missingId;
            }

            id = R.id.spinner_status;
            Spinner spinnerStatus = ViewBindings.findChildViewById(rootView, id);
            if (spinnerStatus == null) {
                break missingId;
            }

            id = R.id.text_quantity_unit;
            TextView textQuantityUnit = ViewBindings.findChildViewById(rootView, id);
            if (textQuantityUnit == null) {
                break missingId;
            }

            // This is the last lookup; reaching the return below means all twenty-one views were
            // found.
            id = R.id.text_quantity_zero_hint;
            TextView textQuantityZeroHint = ViewBindings.findChildViewById(rootView, id);
            if (textQuantityZeroHint == null) {
                break missingId;
            }

            // The cast assumes a NestedScrollView root; any other root throws ClassCastException,
            // and only after every child lookup has passed.
            return new SheetItemEditBinding((NestedScrollView) rootView, borrowSection, btnCancel,
                    btnPickImage, btnQtyMinus, btnQtyPlus, btnSave, editPreview, editTitle,
                    fieldCategory, fieldExpiry, fieldLocation, inputBorrowedTo, inputName,
                    inputQuantity, inputRemark, locationHistoryLines, locationHistorySection,
                    spinnerGroup, spinnerStatus, textQuantityUnit, textQuantityZeroHint);
        }
        // Reached only by a break. For example, a layout that has every view except spinner_status
        // leaves id as R.id.spinner_status, so the message is the fixed prefix followed by that
        // ID's full resource name in package:type/entry form.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
