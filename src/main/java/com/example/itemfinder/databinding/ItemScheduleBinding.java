/*
 * Binds the item_schedule layout, a MaterialCardView root holding six TextViews that callers fill
 * through public final fields. Both inflate overloads end in bind. bind looks up every child by ID
 * and either returns a complete binding or throws with the first ID it could not find, so no field
 * is ever null. Callers inflate or bind once, then reuse the instance to reach the views without
 * further lookups.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemScheduleBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final TextView scheduleCron;

    @NonNull
    public final TextView scheduleDescription;

    @NonNull
    public final TextView scheduleNextRun;

    @NonNull
    public final TextView scheduleStatus;

    @NonNull
    public final TextView scheduleTitle;

    @NonNull
    public final TextView scheduleToggle;

    private ItemScheduleBinding(@NonNull MaterialCardView rootView, @NonNull TextView scheduleCron,
            @NonNull TextView scheduleDescription, @NonNull TextView scheduleNextRun,
            @NonNull TextView scheduleStatus, @NonNull TextView scheduleTitle,
            @NonNull TextView scheduleToggle) {
        this.rootView = rootView;
        this.scheduleCron = scheduleCron;
        this.scheduleDescription = scheduleDescription;
        this.scheduleNextRun = scheduleNextRun;
        this.scheduleStatus = scheduleStatus;
        this.scheduleTitle = scheduleTitle;
        this.scheduleToggle = scheduleToggle;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemScheduleBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemScheduleBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is always false here, so the inflater returns the card itself and the
        // parent only supplies layout params. Any requested attachment is done by addView below,
        // so bind always gets the card rather than the parent; a true flag with a null parent
        // throws at addView.
        View root = inflater.inflate(R.layout.item_schedule, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemScheduleBinding bind(@NonNull View rootView) {
        int id;
        // Each step sets id before searching, so after a break id still holds the ID that failed.
        // The order of the lookups decides which missing view is reported when several are absent.
        missingId: {
            id = R.id.schedule_cron;
            TextView scheduleCron = ViewBindings.findChildViewById(rootView, id);
            if (scheduleCron == null) {
                break missingId;
            }

            id = R.id.schedule_description;
            TextView scheduleDescription = ViewBindings.findChildViewById(rootView, id);
            if (scheduleDescription == null) {
                break missingId;
            }

            id = R.id.schedule_next_run;
            TextView scheduleNextRun = ViewBindings.findChildViewById(rootView, id);
            if (scheduleNextRun == null) {
                break missingId;
            }

            id = R.id.schedule_status;
            TextView scheduleStatus = ViewBindings.findChildViewById(rootView, id);
            if (scheduleStatus == null) {
                break missingId;
            }

            id = R.id.schedule_title;
            TextView scheduleTitle = ViewBindings.findChildViewById(rootView, id);
            if (scheduleTitle == null) {
                break missingId;
            }

            id = R.id.schedule_toggle;
            TextView scheduleToggle = ViewBindings.findChildViewById(rootView, id);
            if (scheduleToggle == null) {
                break missingId;
            }

            // The cast assumes the layout root is a MaterialCardView; another root type throws
            // ClassCastException here, after all six children were already found.
            return new ItemScheduleBinding((MaterialCardView) rootView, scheduleCron,
                    scheduleDescription, scheduleNextRun, scheduleStatus, scheduleTitle,
                    scheduleToggle);
        }
        // Reached only by a break. For example, if schedule_cron is found but schedule_description
        // is not, id is R.id.schedule_description and the message ends with that ID's full
        // resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
