/*
 * Binds the item_onboarding_page layout, a LinearLayout root with a description, an icon and a
 * title. Both inflate overloads finish in bind. bind looks up the three children in the order
 * description, icon, title and builds the binding only when all are present. Otherwise it throws
 * with the missing id's name.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;

/**
 * {@link ViewBinding} for {@code item_onboarding_page.xml}.
 */
public final class ItemOnboardingPageBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView pageDescription;

    @NonNull
    public final ImageView pageIcon;

    @NonNull
    public final TextView pageTitle;

    /**
     * Called only from bind, after every argument was checked for null.
     */
    private ItemOnboardingPageBinding(@NonNull LinearLayout rootView,
            @NonNull TextView pageDescription, @NonNull ImageView pageIcon,
            @NonNull TextView pageTitle) {
        this.rootView = rootView;
        this.pageDescription = pageDescription;
        this.pageIcon = pageIcon;
        this.pageTitle = pageTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemOnboardingPageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, the view is attached by an explicit addView, so parent must be
     * non-null in that case. With false, parent only supplies layout params.
     */
    @NonNull
    public static ItemOnboardingPageBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_onboarding_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemOnboardingPageBinding bind(@NonNull View rootView) {
        int id;
        // A break leaves id on the failed lookup. If page_icon and page_title are both missing,
        // only page_icon appears in the message.
        missingId: {
            id = R.id.page_description;
            TextView pageDescription = ViewBindings.findChildViewById(rootView, id);
            if (pageDescription == null) {
                break missingId;
            }

            id = R.id.page_icon;
            ImageView pageIcon = ViewBindings.findChildViewById(rootView, id);
            if (pageIcon == null) {
                break missingId;
            }

            id = R.id.page_title;
            TextView pageTitle = ViewBindings.findChildViewById(rootView, id);
            if (pageTitle == null) {
                break missingId;
            }

            // The root cast to LinearLayout comes last, so a missing child is reported before a
            // wrong root type.
            return new ItemOnboardingPageBinding((LinearLayout) rootView, pageDescription,
                    pageIcon, pageTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
