/*
 * Collects typed, final references to the location-suggestion screen's header, list, loading and
 * empty panels, and bottom action bar. inflate creates the layout and forwards its root to bind,
 * which resolves each child by id in a fixed order. bind returns a binding only when all of them
 * are found; otherwise it throws, naming the first id that is absent. Because the loading panel,
 * empty panel and list are all required, each of these states exists in the hierarchy at once.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityLocationSuggestBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The bottom bar and the two MaterialButtons are required views; a layout lacking any of them
   * makes bind throw rather than produce a binding with a gap.
   */
  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final MaterialButton btnApply;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final TextView btnSelectAll;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final RecyclerView recyclerSuggestions;

  @NonNull
  public final LinearLayout suggestEmpty;

  @NonNull
  public final TextView suggestEmptyText;

  @NonNull
  public final LinearLayout suggestLoading;

  /**
   * Private, so callers cannot assemble a binding from arbitrary views; bind is the only path, and
   * it checks each view first.
   */
  private ActivityLocationSuggestBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout bottomBar, @NonNull MaterialButton btnApply,
      @NonNull ImageButton btnBack, @NonNull MaterialButton btnRetry,
      @NonNull TextView btnSelectAll, @NonNull LinearLayout header,
      @NonNull RecyclerView recyclerSuggestions, @NonNull LinearLayout suggestEmpty,
      @NonNull TextView suggestEmptyText, @NonNull LinearLayout suggestLoading) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnApply = btnApply;
    this.btnBack = btnBack;
    this.btnRetry = btnRetry;
    this.btnSelectAll = btnSelectAll;
    this.header = header;
    this.recyclerSuggestions = recyclerSuggestions;
    this.suggestEmpty = suggestEmpty;
    this.suggestEmptyText = suggestEmptyText;
    this.suggestLoading = suggestLoading;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root view under its concrete ConstraintLayout type, narrowing the ViewBinding
    // signature.
    return rootView;
  }

  @NonNull
  public static ActivityLocationSuggestBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root's layout attributes are not
    // resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocationSuggestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false here so the inflater returns the layout root, not the parent,
    // letting bind work on the same view whether or not it is attached afterwards.
    View root = inflater.inflate(R.layout.activity_location_suggest, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, because addView is called on it without a
      // check.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocationSuggestBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its id can be reported.
    int id;
    // Checks follow the order below and halt at the first null result. For example, if bottom_bar
    // is absent, the later ids such as btn_apply are never looked up.
    missingId: {
      id = R.id.bottom_bar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btn_apply;
      // The result of findChildViewById is assigned to MaterialButton unchecked, so a view of
      // another class with this id throws ClassCastException instead of being reported as missing.
      MaterialButton btnApply = ViewBindings.findChildViewById(rootView, id);
      if (btnApply == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.btn_select_all;
      TextView btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.recycler_suggestions;
      RecyclerView recyclerSuggestions = ViewBindings.findChildViewById(rootView, id);
      if (recyclerSuggestions == null) {
        break missingId;
      }

      id = R.id.suggest_empty;
      LinearLayout suggestEmpty = ViewBindings.findChildViewById(rootView, id);
      if (suggestEmpty == null) {
        break missingId;
      }

      id = R.id.suggest_empty_text;
      TextView suggestEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (suggestEmptyText == null) {
        break missingId;
      }

      id = R.id.suggest_loading;
      LinearLayout suggestLoading = ViewBindings.findChildViewById(rootView, id);
      if (suggestLoading == null) {
        break missingId;
      }

      // Runs only after every view has been found; the cast demands a ConstraintLayout root, and
      // any other root class throws ClassCastException here.
      return new ActivityLocationSuggestBinding((ConstraintLayout) rootView, bottomBar, btnApply,
          btnBack, btnRetry, btnSelectAll, header, recyclerSuggestions, suggestEmpty,
          suggestEmptyText, suggestLoading);
    }
    // id names the lookup that broke out of the block; getResourceName converts it to the
    // package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
