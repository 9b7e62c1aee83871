/*
 * Holds typed, final references to the views of the item-list screen layout: its header controls,
 * display-mode toggle, empty-state panel, three lists and shelf-detail banner. Either inflate
 * overload creates the layout and passes the resulting root to bind, which finds each required
 * child by id and builds exactly one instance. bind can also be called directly on a hierarchy
 * that was already inflated. All references are set once in the private constructor, so a binding
 * always points into the single hierarchy it was built from. If any child is absent, bind throws
 * before an instance exists, so callers never receive a partly filled binding.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Implementing ViewBinding lets shared code ask any screen's binding for its root view through
 * getRoot without knowing the concrete class.
 */
public final class ActivityItemListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnManageLocations;

  @NonNull
  public final TextView displayModeList;

  @NonNull
  public final TextView displayModeShelf;

  @NonNull
  public final LinearLayout displayModeToggle;

  @NonNull
  public final LinearLayout emptyContainer;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final TextView groupFilter;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final TextView itemCount;

  @NonNull
  public final TextView pageTitle;

  /**
   * The layout carries three separate lists, and this class only exposes them; it sets no adapter
   * or layout manager, so the screen must supply both before any rows can appear.
   */
  @NonNull
  public final RecyclerView recyclerItems;

  @NonNull
  public final RecyclerView recyclerShelfItems;

  @NonNull
  public final RecyclerView recyclerShelves;

  @NonNull
  public final TextView shelfBack;

  @NonNull
  public final MaterialCardView shelfBanner;

  @NonNull
  public final TextView shelfBannerCount;

  @NonNull
  public final ImageView shelfBannerIcon;

  @NonNull
  public final TextView shelfBannerName;

  @NonNull
  public final LinearLayout shelfDetail;

  /**
   * Private, so instances come only from bind, which has already confirmed that every view
   * argument was found.
   */
  private ActivityItemListBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull TextView btnManageLocations, @NonNull TextView displayModeList,
      @NonNull TextView displayModeShelf, @NonNull LinearLayout displayModeToggle,
      @NonNull LinearLayout emptyContainer, @NonNull TextView emptyHint,
      @NonNull ImageView emptyIcon, @NonNull TextView emptyTitle, @NonNull TextView groupFilter,
      @NonNull LinearLayout header, @NonNull TextView itemCount, @NonNull TextView pageTitle,
      @NonNull RecyclerView recyclerItems, @NonNull RecyclerView recyclerShelfItems,
      @NonNull RecyclerView recyclerShelves, @NonNull TextView shelfBack,
      @NonNull MaterialCardView shelfBanner, @NonNull TextView shelfBannerCount,
      @NonNull ImageView shelfBannerIcon, @NonNull TextView shelfBannerName,
      @NonNull LinearLayout shelfDetail) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnManageLocations = btnManageLocations;
    this.displayModeList = displayModeList;
    this.displayModeShelf = displayModeShelf;
    this.displayModeToggle = displayModeToggle;
    this.emptyContainer = emptyContainer;
    this.emptyHint = emptyHint;
    this.emptyIcon = emptyIcon;
    this.emptyTitle = emptyTitle;
    this.groupFilter = groupFilter;
    this.header = header;
    this.itemCount = itemCount;
    this.pageTitle = pageTitle;
    this.recyclerItems = recyclerItems;
    this.recyclerShelfItems = recyclerShelfItems;
    this.recyclerShelves = recyclerShelves;
    this.shelfBack = shelfBack;
    this.shelfBanner = shelfBanner;
    this.shelfBannerCount = shelfBannerCount;
    this.shelfBannerIcon = shelfBannerIcon;
    this.shelfBannerName = shelfBannerName;
    this.shelfDetail = shelfDetail;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityItemListBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's own layout attributes are not resolved against any
    // container; this suits callers that place the root themselves.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityItemListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so the call returns the layout's own root rather
    // than the parent, while passing parent still lets the root's layout attributes be resolved
    // against it. Attaching is then done separately, so bind receives the same root in both cases.
    View root = inflater.inflate(R.layout.activity_item_list, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityItemListBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block so its id can be reported.
    int id;
    // Lookups run in a fixed order and stop at the first absent view, so exactly one id is
    // reported even when several are missing. For example, if both btn_back and header were
    // absent, the exception would name btn_back, because it is checked first.
    missingId: {
      id = R.id.btn_back;
      // findChildViewById searches the views beneath rootView for the id and returns null when
      // nothing matches. The result is assigned to the declared type without a check, so a view of
      // another class under this id fails with ClassCastException instead of taking the
      // missing-view path.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_manage_locations;
      TextView btnManageLocations = ViewBindings.findChildViewById(rootView, id);
      if (btnManageLocations == null) {
        break missingId;
      }

      id = R.id.display_mode_list;
      TextView displayModeList = ViewBindings.findChildViewById(rootView, id);
      if (displayModeList == null) {
        break missingId;
      }

      id = R.id.display_mode_shelf;
      TextView displayModeShelf = ViewBindings.findChildViewById(rootView, id);
      if (displayModeShelf == null) {
        break missingId;
      }

      id = R.id.display_mode_toggle;
      LinearLayout displayModeToggle = ViewBindings.findChildViewById(rootView, id);
      if (displayModeToggle == null) {
        break missingId;
      }

      id = R.id.empty_container;
      LinearLayout emptyContainer = ViewBindings.findChildViewById(rootView, id);
      if (emptyContainer == null) {
        break missingId;
      }

      id = R.id.empty_hint;
      TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
        break missingId;
      }

      id = R.id.empty_icon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      id = R.id.empty_title;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.group_filter;
      TextView groupFilter = ViewBindings.findChildViewById(rootView, id);
      if (groupFilter == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.item_count;
      TextView itemCount = ViewBindings.findChildViewById(rootView, id);
      if (itemCount == null) {
        break missingId;
      }

      id = R.id.page_title;
      TextView pageTitle = ViewBindings.findChildViewById(rootView, id);
      if (pageTitle == null) {
        break missingId;
      }

      id = R.id.recycler_items;
      RecyclerView recyclerItems = ViewBindings.findChildViewById(rootView, id);
      if (recyclerItems == null) {
        break missingId;
      }

      id = R.id.recycler_shelf_items;
      RecyclerView recyclerShelfItems = ViewBindings.findChildViewById(rootView, id);
      if (recyclerShelfItems == null) {
        break missingId;
      }

      id = R.id.recycler_shelves;
      RecyclerView recyclerShelves = ViewBindings.findChildViewById(rootView, id);
      if (recyclerShelves == null) {
        break missingId;
      }

      id = R.id.shelf_back;
      TextView shelfBack = ViewBindings.findChildViewById(rootView, id);
      if (shelfBack == null) {
        break missingId;
      }

      id = R.id.shelf_banner;
      MaterialCardView shelfBanner = ViewBindings.findChildViewById(rootView, id);
      if (shelfBanner == null) {
        break missingId;
      }

      id = R.id.shelf_banner_count;
      TextView shelfBannerCount = ViewBindings.findChildViewById(rootView, id);
      if (shelfBannerCount == null) {
        break missingId;
      }

      id = R.id.shelf_banner_icon;
      ImageView shelfBannerIcon = ViewBindings.findChildViewById(rootView, id);
      if (shelfBannerIcon == null) {
        break missingId;
      }

      id = R.id.shelf_banner_name;
      TextView shelfBannerName = ViewBindings.findChildViewById(rootView, id);
      if (shelfBannerName == null) {
        break missingId;
      }

      id = R.id.shelf_detail;
      LinearLayout shelfDetail = ViewBindings.findChildViewById(rootView, id);
      if (shelfDetail == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The cast requires the layout's root to be a
      // ConstraintLayout itself; any other root class throws ClassCastException here.
      return new ActivityItemListBinding((ConstraintLayout) rootView, btnBack, btnManageLocations,
          displayModeList, displayModeShelf, displayModeToggle, emptyContainer, emptyHint,
          emptyIcon, emptyTitle, groupFilter, header, itemCount, pageTitle, recyclerItems,
          recyclerShelfItems, recyclerShelves, shelfBack, shelfBanner, shelfBannerCount,
          shelfBannerIcon, shelfBannerName, shelfDetail);
    }
    // Reached only through a break, so id still holds the lookup that failed; getResourceName
    // expands it into the full package:type/entry name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by that resource name, so the exception identifies
    // the missing view by name instead of by its raw integer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
