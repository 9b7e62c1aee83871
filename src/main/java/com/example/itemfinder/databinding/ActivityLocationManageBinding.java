/*
 * Gives the location-management screen typed, final references to its header controls, action
 * buttons, status views and location list. The inflate overloads create the layout and pass its
 * root to bind, which looks up each child by id in a fixed order. bind either builds one binding
 * or throws, naming the first id it could not find. Nothing is cached between calls: each bind
 * searches the hierarchy again and returns a new instance over the same views.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

public final class ActivityLocationManageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnSuggest;

  /**
   * Because this field is typed as ExtendedFloatingActionButton, a view of any other class under
   * this id makes bind fail with ClassCastException rather than with the missing-view exception.
   */
  @NonNull
  public final ExtendedFloatingActionButton fabNewLocation;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView locationsEmpty;

  @NonNull
  public final ProgressBar locationsProgress;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final RecyclerView recyclerLocations;

  /**
   * Only bind calls this, after every lookup has returned a non-null view, so no field here is
   * ever null.
   */
  private ActivityLocationManageBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBack, @NonNull TextView btnSuggest,
      @NonNull ExtendedFloatingActionButton fabNewLocation, @NonNull LinearLayout header,
      @NonNull TextView locationsEmpty, @NonNull ProgressBar locationsProgress,
      @NonNull TextView pageTitle, @NonNull RecyclerView recyclerLocations) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSuggest = btnSuggest;
    this.fabNewLocation = fabNewLocation;
    this.header = header;
    this.locationsEmpty = locationsEmpty;
    this.locationsProgress = locationsProgress;
    this.pageTitle = pageTitle;
    this.recyclerLocations = recyclerLocations;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root as a ConstraintLayout, which is the type bind cast it to.
    return rootView;
  }

  @NonNull
  public static ActivityLocationManageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocationManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the call return the layout's root rather than the
    // parent, so bind always receives that root. The parent is still used to resolve the root's
    // layout attributes.
    View root = inflater.inflate(R.layout.activity_location_manage, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, since addView is invoked on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocationManageBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its id can be reported.
    int id;
    // The first absent id ends the search, so later ids are never checked; if btn_suggest and
    // header were both missing, only btn_suggest would be reported.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_suggest;
      TextView btnSuggest = ViewBindings.findChildViewById(rootView, id);
      if (btnSuggest == null) {
        break missingId;
      }

      id = R.id.fab_new_location;
      ExtendedFloatingActionButton fabNewLocation = ViewBindings.findChildViewById(rootView, id);
      if (fabNewLocation == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.locations_empty;
      TextView locationsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (locationsEmpty == null) {
        break missingId;
      }

      id = R.id.locations_progress;
      ProgressBar locationsProgress = ViewBindings.findChildViewById(rootView, id);
      if (locationsProgress == null) {
        break missingId;
      }

      id = R.id.page_title;
      TextView pageTitle = ViewBindings.findChildViewById(rootView, id);
      if (pageTitle == null) {
        break missingId;
      }

      id = R.id.recycler_locations;
      RecyclerView recyclerLocations = ViewBindings.findChildViewById(rootView, id);
      if (recyclerLocations == null) {
        break missingId;
      }

      // The cast makes it a requirement that the layout's root is a ConstraintLayout; a root of
      // any other type throws ClassCastException here instead of the missing-view error.
      return new ActivityLocationManageBinding((ConstraintLayout) rootView, btnBack, btnSuggest,
          fabNewLocation, header, locationsEmpty, locationsProgress, pageTitle, recyclerLocations);
    }
    // id holds the failed lookup at this point, and getResourceName turns it into a readable
    // package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
