/*
 * Binds the activity_membership layout, whose root is a ScrollView, to typed fields for its back
 * button, membership text views, plan list, and the list's progress, empty and error views.
 * inflate builds the tree and passes its root to bind. bind looks up all nine ids in order and
 * constructs the binding only when every one is present, so all fields are non-null. The first
 * missing id ends the lookup and is named in a NullPointerException.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;

public final class ActivityMembershipBinding implements ViewBinding {
  /**
   * Private and returned by getRoot. bind casts the passed view to ScrollView, so a root of any
   * other class throws ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView membershipExpire;

  @NonNull
  public final TextView membershipPlanName;

  @NonNull
  public final TextView membershipRemaining;

  @NonNull
  public final TextView membershipStatus;

  @NonNull
  public final TextView plansEmpty;

  @NonNull
  public final TextView plansError;

  @NonNull
  public final ProgressBar plansProgress;

  @NonNull
  public final RecyclerView recyclerPlans;

  private ActivityMembershipBinding(@NonNull ScrollView rootView, @NonNull ImageButton btnBack,
      @NonNull TextView membershipExpire, @NonNull TextView membershipPlanName,
      @NonNull TextView membershipRemaining, @NonNull TextView membershipStatus,
      @NonNull TextView plansEmpty, @NonNull TextView plansError,
      @NonNull ProgressBar plansProgress, @NonNull RecyclerView recyclerPlans) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.membershipExpire = membershipExpire;
    this.membershipPlanName = membershipPlanName;
    this.membershipRemaining = membershipRemaining;
    this.membershipStatus = membershipStatus;
    this.plansEmpty = plansEmpty;
    this.plansError = plansError;
    this.plansProgress = plansProgress;
    this.recyclerPlans = recyclerPlans;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMembershipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMembershipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the inflater return the layout root, not parent.
    // Attaching happens separately below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_membership, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Unlike the main screen binding, every view here is required. For example, with plans_error
   * absent, the block breaks right after the plans_empty lookup with id set to R.id.plans_error.
   */
  @NonNull
  public static ActivityMembershipBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in "id".
    int id;
    // Success returns from inside this block, so falling out of it happens only through a break.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.membership_expire;
      TextView membershipExpire = ViewBindings.findChildViewById(rootView, id);
      if (membershipExpire == null) {
        break missingId;
      }

      id = R.id.membership_plan_name;
      TextView membershipPlanName = ViewBindings.findChildViewById(rootView, id);
      if (membershipPlanName == null) {
        break missingId;
      }

      id = R.id.membership_remaining;
      TextView membershipRemaining = ViewBindings.findChildViewById(rootView, id);
      if (membershipRemaining == null) {
        break missingId;
      }

      id = R.id.membership_status;
      TextView membershipStatus = ViewBindings.findChildViewById(rootView, id);
      if (membershipStatus == null) {
        break missingId;
      }

      id = R.id.plans_empty;
      TextView plansEmpty = ViewBindings.findChildViewById(rootView, id);
      if (plansEmpty == null) {
        break missingId;
      }

      id = R.id.plans_error;
      TextView plansError = ViewBindings.findChildViewById(rootView, id);
      if (plansError == null) {
        break missingId;
      }

      id = R.id.plans_progress;
      ProgressBar plansProgress = ViewBindings.findChildViewById(rootView, id);
      if (plansProgress == null) {
        break missingId;
      }

      id = R.id.recycler_plans;
      RecyclerView recyclerPlans = ViewBindings.findChildViewById(rootView, id);
      if (recyclerPlans == null) {
        break missingId;
      }

      // Reached only if all nine lookups returned non-null views of the declared types.
      return new ActivityMembershipBinding((ScrollView) rootView, btnBack, membershipExpire,
          membershipPlanName, membershipRemaining, membershipStatus, plansEmpty, plansError,
          plansProgress, recyclerPlans);
    }
    // Executes only after a break; the resource name of the failing id goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
