/*
 * Gives typed access to the views of the sheet_vision_recognize layout, whose root is a
 * NestedScrollView. Callers obtain an instance through inflate, which inflates the layout and
 * optionally attaches it to a parent, or through bind when the view tree already exists. bind
 * looks up eleven child views by ID, one after another, and stops at the first one that is absent.
 * It reports that view's resource name in a NullPointerException, so a returned binding always has
 * every field filled.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.button.MaterialButton;

/**
 * Instances come only from bind or the inflate methods, since the constructor is private. Each
 * instance holds the views of one inflated tree.
 */
public final class SheetVisionRecognizeBinding implements ViewBinding {
  /**
   * Root of the sheet. bind casts the given view to NestedScrollView after all child lookups pass,
   * so a root of another type fails with ClassCastException only at that point.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton visionBtnConfirm;

  @NonNull
  public final MaterialButton visionBtnRetake;

  @NonNull
  public final TextView visionEmptyHint;

  /**
   * Typed as a plain LinearLayout rather than a list widget, so its contents are whatever child
   * views the layout declares or code adds.
   */
  @NonNull
  public final LinearLayout visionItemList;

  @NonNull
  public final TextView visionLocationLabel;

  @NonNull
  public final TextView visionLocationPick;

  @NonNull
  public final LinearLayout visionLocationRow;

  @NonNull
  public final TextView visionLocationSource;

  @NonNull
  public final TextView visionLocationValue;

  @NonNull
  public final TextView visionSubtitle;

  @NonNull
  public final TextView visionTitle;

  /**
   * Called only from bind once all eleven lookups have returned non-null views, which keeps the
   * NonNull fields valid.
   */
  private SheetVisionRecognizeBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton visionBtnConfirm, @NonNull MaterialButton visionBtnRetake,
      @NonNull TextView visionEmptyHint, @NonNull LinearLayout visionItemList,
      @NonNull TextView visionLocationLabel, @NonNull TextView visionLocationPick,
      @NonNull LinearLayout visionLocationRow, @NonNull TextView visionLocationSource,
      @NonNull TextView visionLocationValue, @NonNull TextView visionSubtitle,
      @NonNull TextView visionTitle) {
    this.rootView = rootView;
    this.visionBtnConfirm = visionBtnConfirm;
    this.visionBtnRetake = visionBtnRetake;
    this.visionEmptyHint = visionEmptyHint;
    this.visionItemList = visionItemList;
    this.visionLocationLabel = visionLocationLabel;
    this.visionLocationPick = visionLocationPick;
    this.visionLocationRow = visionLocationRow;
    this.visionLocationSource = visionLocationSource;
    this.visionLocationValue = visionLocationValue;
    this.visionSubtitle = visionSubtitle;
    this.visionTitle = visionTitle;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetVisionRecognizeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching. The caller must place getRoot into a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetVisionRecognizeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attachToRoot false gives the root layout params suited to that
    // parent while deferring the add. attachToParent true therefore needs a non-null parent, or
    // addView is called on null.
    View root = inflater.inflate(R.layout.sheet_vision_recognize, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetVisionRecognizeBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each search, so the first null breaks out with id still naming the
    // missing view. Lookups run in the order written and cover only descendants of rootView, not
    // rootView itself.
    missingId: {
      id = R.id.vision_btn_confirm;
      MaterialButton visionBtnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (visionBtnConfirm == null) {
        break missingId;
      }

      id = R.id.vision_btn_retake;
      MaterialButton visionBtnRetake = ViewBindings.findChildViewById(rootView, id);
      if (visionBtnRetake == null) {
        break missingId;
      }

      id = R.id.vision_empty_hint;
      TextView visionEmptyHint = ViewBindings.findChildViewById(rootView, id);
      if (visionEmptyHint == null) {
        break missingId;
      }

      id = R.id.vision_item_list;
      LinearLayout visionItemList = ViewBindings.findChildViewById(rootView, id);
      if (visionItemList == null) {
        break missingId;
      }

      id = R.id.vision_location_label;
      TextView visionLocationLabel = ViewBindings.findChildViewById(rootView, id);
      if (visionLocationLabel == null) {
        break missingId;
      }

      id = R.id.vision_location_pick;
      TextView visionLocationPick = ViewBindings.findChildViewById(rootView, id);
      if (visionLocationPick == null) {
        break missingId;
      }

      id = R.id.vision_location_row;
      LinearLayout visionLocationRow = ViewBindings.findChildViewById(rootView, id);
      if (visionLocationRow == null) {
        break missingId;
      }

      id = R.id.vision_location_source;
      TextView visionLocationSource = ViewBindings.findChildViewById(rootView, id);
      if (visionLocationSource == null) {
        break missingId;
      }

      id = R.id.vision_location_value;
      TextView visionLocationValue = ViewBindings.findChildViewById(rootView, id);
      if (visionLocationValue == null) {
        break missingId;
      }

      id = R.id.vision_subtitle;
      TextView visionSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (visionSubtitle == null) {
        break missingId;
      }

      id = R.id.vision_title;
      TextView visionTitle = ViewBindings.findChildViewById(rootView, id);
      if (visionTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The root is passed separately from the eleven
      // found children.
      return new SheetVisionRecognizeBinding((NestedScrollView) rootView, visionBtnConfirm,
          visionBtnRetake, visionEmptyHint, visionItemList, visionLocationLabel, visionLocationPick,
          visionLocationRow, visionLocationSource, visionLocationValue, visionSubtitle, visionTitle);
    }
    // Example: if vision_location_row is missing, the first six lookups succeed and id is
    // R.id.vision_location_row. getResourceName then turns it into a package:id/name string that
    // completes the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
