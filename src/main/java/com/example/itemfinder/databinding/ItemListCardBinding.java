/*
 * Gives typed, non-null access to the thirteen child views of the item_list_card layout and to its
 * FrameLayout root. Callers either inflate the layout with one of the inflate overloads or pass an
 * already inflated view to bind. Both routes end in bind, which finds every child by id and only
 * then calls the private constructor. All fields are final and set once, so a binding stays tied
 * to the one view tree it was built from. A missing child makes bind throw instead of returning a
 * partial binding.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;

/**
 * {@link ViewBinding} for {@code item_list_card.xml}.
 */
public final class ItemListCardBinding implements ViewBinding {

    /**
     * getRoot returns this view. bind casts the passed view to FrameLayout, so a layout whose root
     * is another type fails there with ClassCastException.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Each public view field is non-null by construction, because bind throws before the
     * constructor runs if any lookup returns null.
     */
    @NonNull
    public final TextView btnDelete;

    @NonNull
    public final MaterialCardView cardForeground;

    @NonNull
    public final FrameLayout deleteActionContainer;

    @NonNull
    public final TextView itemCategoryTag;

    @NonNull
    public final TextView itemGroupTag;

    @NonNull
    public final ShapeableImageView itemImage;

    @NonNull
    public final TextView itemLocation;

    @NonNull
    public final TextView itemName;

    @NonNull
    public final TextView itemRemark;

    @NonNull
    public final TextView itemSpec;

    @NonNull
    public final TextView itemStatus;

    @NonNull
    public final TextView itemTime;

    @NonNull
    public final ImageView locationIcon;

    /**
     * Private, so the only way to get an instance is through bind, which has already found every
     * argument. The constructor stores the views without checking them.
     */
    private ItemListCardBinding(@NonNull FrameLayout rootView, @NonNull TextView btnDelete,
            @NonNull MaterialCardView cardForeground,
            @NonNull FrameLayout deleteActionContainer, @NonNull TextView itemCategoryTag,
            @NonNull TextView itemGroupTag, @NonNull ShapeableImageView itemImage,
            @NonNull TextView itemLocation, @NonNull TextView itemName,
            @NonNull TextView itemRemark, @NonNull TextView itemSpec, @NonNull TextView itemStatus,
            @NonNull TextView itemTime, @NonNull ImageView locationIcon) {
        this.rootView = rootView;
        this.btnDelete = btnDelete;
        this.cardForeground = cardForeground;
        this.deleteActionContainer = deleteActionContainer;
        this.itemCategoryTag = itemCategoryTag;
        this.itemGroupTag = itemGroupTag;
        this.itemImage = itemImage;
        this.itemLocation = itemLocation;
        this.itemName = itemName;
        this.itemRemark = itemRemark;
        this.itemSpec = itemSpec;
        this.itemStatus = itemStatus;
        this.itemTime = itemTime;
        this.locationIcon = locationIcon;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root is not added anywhere and its layout attributes get
     * no parent params to apply to. The caller must attach it.
     */
    @NonNull
    public static ItemListCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemListCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is forced off here and done by hand below. parent is still passed so the
        // inflater can build layout params that suit it.
        View root = inflater.inflate(R.layout.item_list_card, parent, false);
        // Passing true requires a non-null parent, because addView is called on it directly.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemListCardBinding bind(@NonNull View rootView) {
        // Set before every lookup, so when the labeled block is left early it holds the id of the
        // child that was not found.
        int id;
        // Breaking out of this block skips the constructor and falls through to the error path
        // after it. The checks run in the order written, so if btn_delete and item_time are both
        // missing, only btn_delete is reported.
        missingId: {
            id = R.id.btn_delete;
            TextView btnDelete = ViewBindings.findChildViewById(rootView, id);
            if (btnDelete == null) {
                break missingId;
            }

            id = R.id.card_foreground;
            MaterialCardView cardForeground = ViewBindings.findChildViewById(rootView, id);
            if (cardForeground == null) {
                break missingId;
            }

            id = R.id.delete_action_container;
            FrameLayout deleteActionContainer = ViewBindings.findChildViewById(rootView, id);
            if (deleteActionContainer == null) {
                break missingId;
            }

            id = R.id.item_category_tag;
            TextView itemCategoryTag = ViewBindings.findChildViewById(rootView, id);
            if (itemCategoryTag == null) {
                break missingId;
            }

            id = R.id.item_group_tag;
            TextView itemGroupTag = ViewBindings.findChildViewById(rootView, id);
            if (itemGroupTag == null) {
                break missingId;
            }

            id = R.id.item_image;
            ShapeableImageView itemImage = ViewBindings.findChildViewById(rootView, id);
            if (itemImage == null) {
                break missingId;
            }

            id = R.id.item_location;
            TextView itemLocation = ViewBindings.findChildViewById(rootView, id);
            if (itemLocation == null) {
                break missingId;
            }

            id = R.id.item_name;
            TextView itemName = ViewBindings.findChildViewById(rootView, id);
            if (itemName == null) {
                break missingId;
            }

            id = R.id.item_remark;
            TextView itemRemark = ViewBindings.findChildViewById(rootView, id);
            if (itemRemark == null) {
                break missingId;
            }

            id = R.id.item_spec;
            TextView itemSpec = ViewBindings.findChildViewById(rootView, id);
            if (itemSpec == null) {
                break missingId;
            }

            id = R.id.item_status;
            TextView itemStatus = ViewBindings.findChildViewById(rootView, id);
            if (itemStatus == null) {
                break missingId;
            }

            id = R.id.item_time;
            TextView itemTime = ViewBindings.findChildViewById(rootView, id);
            if (itemTime == null) {
                break missingId;
            }

            id = R.id.location_icon;
            ImageView locationIcon = ViewBindings.findChildViewById(rootView, id);
            if (locationIcon == null) {
                break missingId;
            }

            // Reached only when all thirteen lookups returned non-null.
            return new ItemListCardBinding((FrameLayout) rootView, btnDelete, cardForeground,
                    deleteActionContainer, itemCategoryTag, itemGroupTag, itemImage, itemLocation,
                    itemName, itemRemark, itemSpec, itemStatus, itemTime, locationIcon);
        }
        // Turns the numeric id into its resource name, of the form package:id/entry, so the
        // message says which view is missing.
        String missingId = rootView.getResources().getResourceName(id);
        // Throws instead of returning null, so callers never hold a binding with a null field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
