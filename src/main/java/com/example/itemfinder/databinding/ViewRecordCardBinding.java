/*
 * Binds the view_record_card layout, whose root is a MaterialCardView, to typed fields. inflate
 * creates the tree and optionally attaches it, then defers to bind, which finds seven child views
 * by ID in order and throws on the first missing one. The recordCard field is not looked up at
 * all: bind passes the root view for both the private root and recordCard, so the card and its
 * root are one object.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.card.MaterialCardView;

/**
 * VIEW BINDING (ViewBinding)
 *
 * A type-safe and Null-safe way to access views in the layout XML.
 */
public final class ViewRecordCardBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Same object as rootView. bind never searches for it, which matters because findChildViewById
   * only matches descendants and would never return the root.
   */
  @NonNull
  public final MaterialCardView recordCard;

  @NonNull
  public final TextView recordCardCategory;

  @NonNull
  public final Button recordCardEdit;

  @NonNull
  public final TextView recordCardIntent;

  @NonNull
  public final TextView recordCardItem;

  @NonNull
  public final TextView recordCardLocation;

  @NonNull
  public final LinearLayout recordCardLocationRow;

  @NonNull
  public final TextView recordCardTitle;

  /**
   * Only bind calls this, after all seven child lookups returned non-null views.
   */
  private ViewRecordCardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialCardView recordCard, @NonNull TextView recordCardCategory,
      @NonNull Button recordCardEdit, @NonNull TextView recordCardIntent,
      @NonNull TextView recordCardItem, @NonNull TextView recordCardLocation,
      @NonNull LinearLayout recordCardLocationRow, @NonNull TextView recordCardTitle) {
    this.rootView = rootView;
    this.recordCard = recordCard;
    this.recordCardCategory = recordCardCategory;
    this.recordCardEdit = recordCardEdit;
    this.recordCardIntent = recordCardIntent;
    this.recordCardItem = recordCardItem;
    this.recordCardLocation = recordCardLocation;
    this.recordCardLocationRow = recordCardLocationRow;
    this.recordCardTitle = recordCardTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewRecordCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment. Adding getRoot to a container is left to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewRecordCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params while attachToRoot stays false, and the add happens
    // separately below. attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.view_record_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewRecordCardBinding bind(@NonNull View rootView) {
    int id;
    // Setting id before each search means breaking out on the first null leaves id naming that
    // view. Example: if record_card_location is missing, category, edit, intent and item pass, and
    // the exception names record_card_location.
    missingId: {
      id = R.id.record_card_category;
      TextView recordCardCategory = ViewBindings.findChildViewById(rootView, id);
      if (recordCardCategory == null) {
        break missingId;
      }

      id = R.id.record_card_edit;
      Button recordCardEdit = ViewBindings.findChildViewById(rootView, id);
      if (recordCardEdit == null) {
        break missingId;
      }

      id = R.id.record_card_intent;
      TextView recordCardIntent = ViewBindings.findChildViewById(rootView, id);
      if (recordCardIntent == null) {
        break missingId;
      }

      id = R.id.record_card_item;
      TextView recordCardItem = ViewBindings.findChildViewById(rootView, id);
      if (recordCardItem == null) {
        break missingId;
      }

      id = R.id.record_card_location;
      TextView recordCardLocation = ViewBindings.findChildViewById(rootView, id);
      if (recordCardLocation == null) {
        break missingId;
      }

      id = R.id.record_card_location_row;
      LinearLayout recordCardLocationRow = ViewBindings.findChildViewById(rootView, id);
      if (recordCardLocationRow == null) {
        break missingId;
      }

      id = R.id.record_card_title;
      TextView recordCardTitle = ViewBindings.findChildViewById(rootView, id);
      if (recordCardTitle == null) {
        break missingId;
      }

      // Both casts target the same root view, so a root that is not a MaterialCardView fails with
      // ClassCastException here.
      return new ViewRecordCardBinding((MaterialCardView) rootView, (MaterialCardView) rootView,
          recordCardCategory, recordCardEdit, recordCardIntent, recordCardItem, recordCardLocation,
          recordCardLocationRow, recordCardTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
