/*
 * Gives typed access to the views of the schedule-list layout so callers need no lookups of their
 * own. inflate builds the view tree from R.layout.activity_schedule_list and passes its root to
 * bind. bind resolves seven required child views in a fixed order and throws if any is absent, so
 * a caller either receives a complete binding or none. The root FrameLayout is kept private behind
 * getRoot, while the children are public final fields that stay fixed for the life of the binding.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.button.MaterialButton;

/**
 * Instances come only from bind, through the private constructor, so every field is non-null in
 * any binding a caller holds.
 */
public final class ActivityScheduleListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnCreateSchedule;

  @NonNull
  public final RecyclerView recyclerSchedules;

  @NonNull
  public final TextView schedulesEmpty;

  @NonNull
  public final TextView schedulesError;

  @NonNull
  public final TextView schedulesPermissionBanner;

  @NonNull
  public final ProgressBar schedulesProgress;

  private ActivityScheduleListBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnCreateSchedule, @NonNull RecyclerView recyclerSchedules,
      @NonNull TextView schedulesEmpty, @NonNull TextView schedulesError,
      @NonNull TextView schedulesPermissionBanner, @NonNull ProgressBar schedulesProgress) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCreateSchedule = btnCreateSchedule;
    this.recyclerSchedules = recyclerSchedules;
    this.schedulesEmpty = schedulesEmpty;
    this.schedulesError = schedulesError;
    this.schedulesPermissionBanner = schedulesPermissionBanner;
    this.schedulesProgress = schedulesProgress;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScheduleListBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the returned root has no parent and no
    // parent-specific layout params until the caller places it, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScheduleListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent only supplies layout params, and the addView
    // below does any attaching, so bind always gets the layout's own root rather than the parent.
    // A true attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_schedule_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScheduleListBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each search, so after a break out of this labelled block it still
    // holds the view that was not found. If several views are absent, the first in this order is
    // reported; btn_back is checked first.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_create_schedule;
      MaterialButton btnCreateSchedule = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateSchedule == null) {
        break missingId;
      }

      id = R.id.recycler_schedules;
      RecyclerView recyclerSchedules = ViewBindings.findChildViewById(rootView, id);
      if (recyclerSchedules == null) {
        break missingId;
      }

      id = R.id.schedules_empty;
      TextView schedulesEmpty = ViewBindings.findChildViewById(rootView, id);
      if (schedulesEmpty == null) {
        break missingId;
      }

      id = R.id.schedules_error;
      TextView schedulesError = ViewBindings.findChildViewById(rootView, id);
      if (schedulesError == null) {
        break missingId;
      }

      id = R.id.schedules_permission_banner;
      TextView schedulesPermissionBanner = ViewBindings.findChildViewById(rootView, id);
      if (schedulesPermissionBanner == null) {
        break missingId;
      }

      id = R.id.schedules_progress;
      ProgressBar schedulesProgress = ViewBindings.findChildViewById(rootView, id);
      if (schedulesProgress == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the given view is a FrameLayout, for example
      // when bind is handed a child instead of the layout root.
      return new ActivityScheduleListBinding((FrameLayout) rootView, btnBack, btnCreateSchedule,
          recyclerSchedules, schedulesEmpty, schedulesError, schedulesPermissionBanner,
          schedulesProgress);
    }
    // Reached only through a break. The numeric id is turned into its package:type/entry resource
    // name so the exception message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
