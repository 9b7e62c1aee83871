/*
 * Binds the group list screen, whose root is a FrameLayout, to a back button, create and join
 * buttons, and a RecyclerView of groups with its progress, empty and error views. Inflation never
 * attaches the root while inflating; inflate may add it to the parent afterwards. bind looks up
 * all seven children in a fixed order and returns an instance only when every one exists, so
 * callers can use any field without null checks.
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

public final class ActivityGroupListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  /**
   * Both action buttons are MaterialButtons; bind requires a view of this class or a subclass
   * under each id.
   */
  @NonNull
  public final MaterialButton btnCreateGroup;

  @NonNull
  public final MaterialButton btnJoin;

  @NonNull
  public final TextView groupsEmpty;

  @NonNull
  public final TextView groupsError;

  @NonNull
  public final ProgressBar groupsProgress;

  @NonNull
  public final RecyclerView recyclerGroups;

  private ActivityGroupListBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnCreateGroup, @NonNull MaterialButton btnJoin,
      @NonNull TextView groupsEmpty, @NonNull TextView groupsError,
      @NonNull ProgressBar groupsProgress, @NonNull RecyclerView recyclerGroups) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCreateGroup = btnCreateGroup;
    this.btnJoin = btnJoin;
    this.groupsEmpty = groupsEmpty;
    this.groupsError = groupsError;
    this.groupsProgress = groupsProgress;
    this.recyclerGroups = recyclerGroups;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupListBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the root's layout_ attributes from the XML are
    // dropped.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached; the parent only supplies layout params.
    View root = inflater.inflate(R.layout.activity_group_list, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; otherwise addView throws
      // before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupListBinding bind(@NonNull View rootView) {
    // Look up each required view; the first one missing is reported by its resource name.
    int id;
    missingId: {
      // btn_back is shared with other screens' layouts, but the search is limited to this
      // rootView's children, so each binding gets its own button.
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_create_group;
      MaterialButton btnCreateGroup = ViewBindings.findChildViewById(rootView, id);
      if (btnCreateGroup == null) {
        break missingId;
      }

      id = R.id.btn_join;
      MaterialButton btnJoin = ViewBindings.findChildViewById(rootView, id);
      if (btnJoin == null) {
        break missingId;
      }

      id = R.id.groups_empty;
      TextView groupsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (groupsEmpty == null) {
        break missingId;
      }

      id = R.id.groups_error;
      TextView groupsError = ViewBindings.findChildViewById(rootView, id);
      if (groupsError == null) {
        break missingId;
      }

      id = R.id.groups_progress;
      ProgressBar groupsProgress = ViewBindings.findChildViewById(rootView, id);
      if (groupsProgress == null) {
        break missingId;
      }

      // Final lookup in the fixed order; if two views are missing, only the earlier one in this
      // order is reported.
      id = R.id.recycler_groups;
      RecyclerView recyclerGroups = ViewBindings.findChildViewById(rootView, id);
      if (recyclerGroups == null) {
        break missingId;
      }

      // The cast requires a FrameLayout root; a different root class throws ClassCastException
      // instead of the missing-view error.
      return new ActivityGroupListBinding((FrameLayout) rootView, btnBack, btnCreateGroup, btnJoin,
          groupsEmpty, groupsError, groupsProgress, recyclerGroups);
    }
    // id is the id whose lookup failed, so the message names exactly that view, in the
    // package:id/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
