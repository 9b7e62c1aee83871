/*
 * Binds the item_membership_plan layout: a MaterialCardView root with a MaterialButton and eight
 * TextViews. Creation always goes through bind, either directly or after inflate. bind checks the
 * nine children one at a time and constructs the binding only if all are present. The first
 * missing child, in the order the lookups are written, ends bind with a NullPointerException
 * carrying its resource name, so a half-filled binding cannot exist.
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * View Binding for R.layout.item_membership_plan.
 */
public final class ItemMembershipPlanBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    /**
     * Typed as MaterialButton rather than TextView, so the assignment in bind expects a
     * MaterialButton at btn_buy. Another view type there fails with ClassCastException.
     */
    @NonNull
    public final MaterialButton btnBuy;

    @NonNull
    public final TextView planDescription;

    @NonNull
    public final TextView planDiscount;

    @NonNull
    public final TextView planMeta;

    @NonNull
    public final TextView planName;

    @NonNull
    public final TextView planOriginalPrice;

    @NonNull
    public final TextView planPrice;

    @NonNull
    public final TextView planPrivileges;

    @NonNull
    public final TextView planRecommended;

    /**
     * Takes the views in the same order bind passes them. Any reordering must match in both
     * places, because most arguments share the TextView type and a swap would still compile.
     */
    private ItemMembershipPlanBinding(@NonNull MaterialCardView rootView,
            @NonNull MaterialButton btnBuy, @NonNull TextView planDescription,
            @NonNull TextView planDiscount, @NonNull TextView planMeta, @NonNull TextView planName,
            @NonNull TextView planOriginalPrice, @NonNull TextView planPrice,
            @NonNull TextView planPrivileges, @NonNull TextView planRecommended) {
        this.rootView = rootView;
        this.btnBuy = btnBuy;
        this.planDescription = planDescription;
        this.planDiscount = planDiscount;
        this.planMeta = planMeta;
        this.planName = planName;
        this.planOriginalPrice = planOriginalPrice;
        this.planPrice = planPrice;
        this.planPrivileges = planPrivileges;
        this.planRecommended = planRecommended;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    /**
     * No parent is used, so the root is not attached and no parent layout params are built for it.
     */
    @NonNull
    public static ItemMembershipPlanBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemMembershipPlanBinding inflate(@NonNull LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Keeping the inflater from attaching means attaching happens in one place below. bind
        // then runs on the same root either way.
        View root = inflater.inflate(R.layout.item_membership_plan, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemMembershipPlanBinding bind(@NonNull View rootView) {
        // Set before each lookup, so when the labeled block is left this is the id that returned
        // null.
        int id;
        missingId: {
            id = R.id.btn_buy;
            MaterialButton btnBuy = ViewBindings.findChildViewById(rootView, id);
            if (btnBuy == null) {
                break missingId;
            }

            id = R.id.plan_description;
            TextView planDescription = ViewBindings.findChildViewById(rootView, id);
            if (planDescription == null) {
                break missingId;
            }

            id = R.id.plan_discount;
            TextView planDiscount = ViewBindings.findChildViewById(rootView, id);
            if (planDiscount == null) {
                break missingId;
            }

            id = R.id.plan_meta;
            TextView planMeta = ViewBindings.findChildViewById(rootView, id);
            if (planMeta == null) {
                break missingId;
            }

            id = R.id.plan_name;
            TextView planName = ViewBindings.findChildViewById(rootView, id);
            if (planName == null) {
                break missingId;
            }

            id = R.id.plan_original_price;
            TextView planOriginalPrice = ViewBindings.findChildViewById(rootView, id);
            if (planOriginalPrice == null) {
                break missingId;
            }

            id = R.id.plan_price;
            TextView planPrice = ViewBindings.findChildViewById(rootView, id);
            if (planPrice == null) {
                break missingId;
            }

            id = R.id.plan_privileges;
            TextView planPrivileges = ViewBindings.findChildViewById(rootView, id);
            if (planPrivileges == null) {
                break missingId;
            }

            id = R.id.plan_recommended;
            TextView planRecommended = ViewBindings.findChildViewById(rootView, id);
            if (planRecommended == null) {
                break missingId;
            }

            // Reached only once all nine lookups returned non-null. The root is cast here.
            return new ItemMembershipPlanBinding((MaterialCardView) rootView, btnBuy,
                    planDescription, planDiscount, planMeta, planName, planOriginalPrice, planPrice,
                    planPrivileges, planRecommended);
        }
        // For example, a layout without plan_meta yields the name of R.id.plan_meta here, after
        // btn_buy, plan_description and plan_discount were found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
