/*
 * Holds typed references to the views of the sheet_location_picker layout, so callers read fields
 * instead of repeating lookups. Both inflate variants build the view tree and pass it to bind.
 * bind resolves all ten child views by ID in a fixed order and calls the private constructor only
 * after every lookup succeeds, so no instance ever has an empty field. The root LinearLayout is
 * stored privately and reached through getRoot, and every field is final, so one binding stays
 * tied to one inflated tree.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;

/**
 * VIEW BINDING (ViewBinding)
 *
 * A type-safe and Null-safe way to access views in the layout XML.
 */
public final class SheetLocationPickerBinding implements ViewBinding {
  /**
   * The layout's top-level view, returned by getRoot. bind casts whatever root it receives to
   * LinearLayout, so a root of any other type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton pickerBtnNewRoot;

  @NonNull
  public final MaterialButton pickerBtnRootOption;

  @NonNull
  public final TextView pickerEmpty;

  @NonNull
  public final ChipGroup pickerFrequentChips;

  @NonNull
  public final LinearLayout pickerFrequentSection;

  @NonNull
  public final TextView pickerListLabel;

  @NonNull
  public final ProgressBar pickerProgress;

  @NonNull
  public final EditText pickerSearch;

  @NonNull
  public final TextView pickerTitle;

  @NonNull
  public final RecyclerView pickerTree;

  /**
   * Only bind calls this, and only after every lookup has succeeded, which is what keeps the
   * NonNull annotations on the fields true.
   */
  private SheetLocationPickerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton pickerBtnNewRoot, @NonNull MaterialButton pickerBtnRootOption,
      @NonNull TextView pickerEmpty, @NonNull ChipGroup pickerFrequentChips,
      @NonNull LinearLayout pickerFrequentSection, @NonNull TextView pickerListLabel,
      @NonNull ProgressBar pickerProgress, @NonNull EditText pickerSearch,
      @NonNull TextView pickerTitle, @NonNull RecyclerView pickerTree) {
    this.rootView = rootView;
    this.pickerBtnNewRoot = pickerBtnNewRoot;
    this.pickerBtnRootOption = pickerBtnRootOption;
    this.pickerEmpty = pickerEmpty;
    this.pickerFrequentChips = pickerFrequentChips;
    this.pickerFrequentSection = pickerFrequentSection;
    this.pickerListLabel = pickerListLabel;
    this.pickerProgress = pickerProgress;
    this.pickerSearch = pickerSearch;
    this.pickerTitle = pickerTitle;
    this.pickerTree = pickerTree;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetLocationPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent. The root's layout_ attributes get no parent to build layout params
    // from, and the caller must add getRoot to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetLocationPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params that match the
    // parent while leaving the add to the next step. Because of that, attachToParent true requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.sheet_location_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetLocationPickerBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching. Breaking out of this labeled block on the
    // first null therefore leaves id naming the missing view, and later IDs are never checked.
    // findChildViewById searches only the root's descendants, never the root itself.
    missingId: {
      id = R.id.picker_btn_new_root;
      MaterialButton pickerBtnNewRoot = ViewBindings.findChildViewById(rootView, id);
      if (pickerBtnNewRoot == null) {
        break missingId;
      }

      id = R.id.picker_btn_root_option;
      MaterialButton pickerBtnRootOption = ViewBindings.findChildViewById(rootView, id);
      if (pickerBtnRootOption == null) {
        break missingId;
      }

      id = R.id.picker_empty;
      TextView pickerEmpty = ViewBindings.findChildViewById(rootView, id);
      if (pickerEmpty == null) {
        break missingId;
      }

      id = R.id.picker_frequent_chips;
      ChipGroup pickerFrequentChips = ViewBindings.findChildViewById(rootView, id);
      if (pickerFrequentChips == null) {
        break missingId;
      }

      id = R.id.picker_frequent_section;
      LinearLayout pickerFrequentSection = ViewBindings.findChildViewById(rootView, id);
      if (pickerFrequentSection == null) {
        break missingId;
      }

      id = R.id.picker_list_label;
      TextView pickerListLabel = ViewBindings.findChildViewById(rootView, id);
      if (pickerListLabel == null) {
        break missingId;
      }

      id = R.id.picker_progress;
      ProgressBar pickerProgress = ViewBindings.findChildViewById(rootView, id);
      if (pickerProgress == null) {
        break missingId;
      }

      id = R.id.picker_search;
      EditText pickerSearch = ViewBindings.findChildViewById(rootView, id);
      if (pickerSearch == null) {
        break missingId;
      }

      id = R.id.picker_title;
      TextView pickerTitle = ViewBindings.findChildViewById(rootView, id);
      if (pickerTitle == null) {
        break missingId;
      }

      id = R.id.picker_tree;
      RecyclerView pickerTree = ViewBindings.findChildViewById(rootView, id);
      if (pickerTree == null) {
        break missingId;
      }

      // Reached only when all ten views were found. The cast assumes the layout's top element is a
      // LinearLayout.
      return new SheetLocationPickerBinding((LinearLayout) rootView, pickerBtnNewRoot,
          pickerBtnRootOption, pickerEmpty, pickerFrequentChips, pickerFrequentSection,
          pickerListLabel, pickerProgress, pickerSearch, pickerTitle, pickerTree);
    }
    // Example: if picker_search is absent, the first seven lookups pass and id ends up as
    // R.id.picker_search. The message then ends with the full resource name, such as
    // com.example.itemfinder:id/picker_search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
