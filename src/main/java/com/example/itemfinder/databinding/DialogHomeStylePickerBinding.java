/*
 * Gives typed access to the views of the home-style picker dialog layout under a ScrollView root.
 * inflate builds the tree from R.layout.dialog_home_style_picker and passes it to bind. bind
 * resolves the options grid, two buttons and two labels in order and throws, naming the first
 * missing id. Callers receive the grid container itself, not the option views inside it.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.button.MaterialButton;

public final class DialogHomeStylePickerBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Only the GridLayout is bound. Option views placed in it, whether from the layout or added
   * later by code, must be reached through its child methods, since they have no fields here.
   */
  @NonNull
  public final GridLayout styleOptions;

  /**
   * stylePickConfirm and stylePickSkip are both required MaterialButtons. Listeners for them are
   * attached by the caller after binding.
   */
  @NonNull
  public final MaterialButton stylePickConfirm;

  @NonNull
  public final MaterialButton stylePickSkip;

  @NonNull
  public final TextView stylePickStep;

  @NonNull
  public final TextView stylePickTitle;

  private DialogHomeStylePickerBinding(@NonNull ScrollView rootView,
      @NonNull GridLayout styleOptions, @NonNull MaterialButton stylePickConfirm,
      @NonNull MaterialButton stylePickSkip, @NonNull TextView stylePickStep,
      @NonNull TextView stylePickTitle) {
    this.rootView = rootView;
    this.styleOptions = styleOptions;
    this.stylePickConfirm = stylePickConfirm;
    this.stylePickSkip = stylePickSkip;
    this.stylePickStep = stylePickStep;
    this.stylePickTitle = stylePickTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogHomeStylePickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogHomeStylePickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false so bind sees the dialog's own root. That lets a dialog
    // builder take getRoot as its content without it already having a parent.
    View root = inflater.inflate(R.layout.dialog_home_style_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogHomeStylePickerBinding bind(@NonNull View rootView) {
    int id;
    // Each step records its id before searching. The first null result breaks out with id naming
    // that view, so style_options is reported if several are absent.
    missingId: {
      id = R.id.style_options;
      GridLayout styleOptions = ViewBindings.findChildViewById(rootView, id);
      if (styleOptions == null) {
        break missingId;
      }

      id = R.id.style_pick_confirm;
      MaterialButton stylePickConfirm = ViewBindings.findChildViewById(rootView, id);
      if (stylePickConfirm == null) {
        break missingId;
      }

      id = R.id.style_pick_skip;
      MaterialButton stylePickSkip = ViewBindings.findChildViewById(rootView, id);
      if (stylePickSkip == null) {
        break missingId;
      }

      id = R.id.style_pick_step;
      TextView stylePickStep = ViewBindings.findChildViewById(rootView, id);
      if (stylePickStep == null) {
        break missingId;
      }

      id = R.id.style_pick_title;
      TextView stylePickTitle = ViewBindings.findChildViewById(rootView, id);
      if (stylePickTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the given view is a ScrollView.
      return new DialogHomeStylePickerBinding((ScrollView) rootView, styleOptions, stylePickConfirm,
          stylePickSkip, stylePickStep, stylePickTitle);
    }
    // Reached only by a break. The failed id becomes its package:type/entry resource name in the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
