/*
 * Gives typed access to the four views of the splash layout under a FrameLayout root. inflate
 * builds the tree from R.layout.activity_splash and passes the root to bind, which finds each
 * child in turn and throws, naming the first id that is absent. Only a fully resolved binding is
 * ever returned.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as a plain View, so callers get only the general View API, such as animation, alpha and
   * visibility, without a cast.
   */
  @NonNull
  public final View rippleRings;

  @NonNull
  public final ImageView splashIcon;

  @NonNull
  public final TextView splashSlogan;

  @NonNull
  public final TextView splashTitle;

  private ActivitySplashBinding(@NonNull FrameLayout rootView, @NonNull View rippleRings,
      @NonNull ImageView splashIcon, @NonNull TextView splashSlogan,
      @NonNull TextView splashTitle) {
    this.rootView = rootView;
    this.rippleRings = rippleRings;
    this.splashIcon = splashIcon;
    this.splashSlogan = splashSlogan;
    this.splashTitle = splashTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that bind receives the inflated root; any attaching is done by
    // addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    int id;
    // id holds whichever lookup is running, so a break leaves it pointing at the missing view.
    // ripple_rings is checked first.
    missingId: {
      id = R.id.ripple_rings;
      View rippleRings = ViewBindings.findChildViewById(rootView, id);
      if (rippleRings == null) {
        break missingId;
      }

      id = R.id.splash_icon;
      ImageView splashIcon = ViewBindings.findChildViewById(rootView, id);
      if (splashIcon == null) {
        break missingId;
      }

      id = R.id.splash_slogan;
      TextView splashSlogan = ViewBindings.findChildViewById(rootView, id);
      if (splashSlogan == null) {
        break missingId;
      }

      id = R.id.splash_title;
      TextView splashTitle = ViewBindings.findChildViewById(rootView, id);
      if (splashTitle == null) {
        break missingId;
      }

      // The cast requires the given view to be a FrameLayout, or ClassCastException is thrown.
      return new ActivitySplashBinding((FrameLayout) rootView, rippleRings, splashIcon,
          splashSlogan, splashTitle);
    }
    // Converts the failed id into its package:type/entry resource name so the exception names the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
