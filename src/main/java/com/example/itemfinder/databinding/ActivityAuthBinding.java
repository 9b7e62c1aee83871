/*
 * Wraps the authentication screen's layout, whose root is a LinearLayout, so callers reach its
 * icon, progress bar, retry button and two status texts through typed fields instead of repeated
 * id lookups. Both inflate overloads end in bind, which resolves every child once and either
 * returns a fully filled instance or throws. Callers pass getRoot() to their screen and then use
 * the fields.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityAuthBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView authIcon;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView statusTitle;

  private ActivityAuthBinding(@NonNull LinearLayout rootView, @NonNull ImageView authIcon,
      @NonNull ProgressBar progressBar, @NonNull MaterialButton retryButton,
      @NonNull TextView statusText, @NonNull TextView statusTitle) {
    this.rootView = rootView;
    this.authIcon = authIcon;
    this.progressBar = progressBar;
    this.retryButton = retryButton;
    this.statusText = statusText;
    this.statusTitle = statusTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the inflater has no layout params to apply, so the root's layout_ attributes
    // from the XML are dropped; callers that need them should use the three-argument overload with
    // a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: the parent only supplies layout params, and attaching
    // happens below. If attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.activity_auth, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAuthBinding bind(@NonNull View rootView) {
    // Look up each required view; the first one missing is reported by its resource name.
    int id;
    missingId: {
      id = R.id.authIcon;
      ImageView authIcon = ViewBindings.findChildViewById(rootView, id);
      if (authIcon == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.statusTitle;
      TextView statusTitle = ViewBindings.findChildViewById(rootView, id);
      if (statusTitle == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root class fails here
      // with ClassCastException rather than a missing-view error.
      return new ActivityAuthBinding((LinearLayout) rootView, authIcon, progressBar, retryButton,
          statusText, statusTitle);
    }
    // id still holds the last id tried, which is the one whose lookup returned null. For example,
    // if statusText and statusTitle were both absent, only statusText is named, because the
    // lookups stop at the first gap.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
