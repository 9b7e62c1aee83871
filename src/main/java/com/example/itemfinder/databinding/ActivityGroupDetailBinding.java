/*
 * Binds the group detail screen, whose root is a ScrollView, to twenty-seven typed child fields.
 * These cover header buttons, group info texts, the invite card widgets, and for both the member
 * list and the group item list a RecyclerView with its own progress, empty and error views. As in
 * the other bindings, inflate never attaches during inflation and may add the root to the parent
 * afterwards. bind then resolves every id in a fixed order and either returns an instance with all
 * fields set or throws, naming the first id it could not find. Since the fields are final and only
 * the private constructor sets them, no instance ever holds a missing view.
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ActivityGroupDetailBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns it already typed as the ScrollView that bind cast
   * it to.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnDelete;

  /**
   * Declared as TextView, not a button type, so the layout may use any TextView subclass for it; a
   * class outside that hierarchy makes the assignment in bind throw ClassCastException.
   */
  @NonNull
  public final TextView btnGroupLocations;

  @NonNull
  public final MaterialButton btnInviteGet;

  @NonNull
  public final MaterialButton btnInviteRevoke;

  @NonNull
  public final MaterialButton btnInviteShare;

  @NonNull
  public final MaterialButton btnLeave;

  /**
   * The detail section has text views for loading and error but no ProgressBar, unlike the invite,
   * member and group item sections, which each get one.
   */
  @NonNull
  public final TextView detailError;

  @NonNull
  public final TextView detailGroupDescription;

  @NonNull
  public final TextView detailGroupMemberCount;

  @NonNull
  public final TextView detailGroupName;

  @NonNull
  public final TextView detailGroupRole;

  @NonNull
  public final TextView detailLoading;

  /**
   * bind checks only that these views exist, not their visibility, so callers decide which of
   * empty, error, progress or list is shown for the group items.
   */
  @NonNull
  public final TextView groupItemsEmpty;

  @NonNull
  public final TextView groupItemsError;

  @NonNull
  public final ProgressBar groupItemsProgress;

  /**
   * The layout's view with this id must be a MaterialCardView or a subclass, or the typed
   * assignment in bind fails.
   */
  @NonNull
  public final MaterialCardView inviteCard;

  @NonNull
  public final TextView inviteCode;

  @NonNull
  public final TextView inviteExpire;

  @NonNull
  public final TextView inviteHint;

  @NonNull
  public final ProgressBar inviteProgress;

  @NonNull
  public final TextView inviteSectionHeader;

  @NonNull
  public final TextView membersEmpty;

  @NonNull
  public final TextView membersError;

  @NonNull
  public final ProgressBar membersProgress;

  @NonNull
  public final RecyclerView recyclerGroupItems;

  @NonNull
  public final RecyclerView recyclerMembers;

  /**
   * Private, so bind is the only way to build an instance and the non-null guarantee on every
   * field holds.
   */
  private ActivityGroupDetailBinding(@NonNull ScrollView rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnDelete, @NonNull TextView btnGroupLocations,
      @NonNull MaterialButton btnInviteGet, @NonNull MaterialButton btnInviteRevoke,
      @NonNull MaterialButton btnInviteShare, @NonNull MaterialButton btnLeave,
      @NonNull TextView detailError, @NonNull TextView detailGroupDescription,
      @NonNull TextView detailGroupMemberCount, @NonNull TextView detailGroupName,
      @NonNull TextView detailGroupRole, @NonNull TextView detailLoading,
      @NonNull TextView groupItemsEmpty, @NonNull TextView groupItemsError,
      @NonNull ProgressBar groupItemsProgress, @NonNull MaterialCardView inviteCard,
      @NonNull TextView inviteCode, @NonNull TextView inviteExpire, @NonNull TextView inviteHint,
      @NonNull ProgressBar inviteProgress, @NonNull TextView inviteSectionHeader,
      @NonNull TextView membersEmpty, @NonNull TextView membersError,
      @NonNull ProgressBar membersProgress, @NonNull RecyclerView recyclerGroupItems,
      @NonNull RecyclerView recyclerMembers) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnDelete = btnDelete;
    this.btnGroupLocations = btnGroupLocations;
    this.btnInviteGet = btnInviteGet;
    this.btnInviteRevoke = btnInviteRevoke;
    this.btnInviteShare = btnInviteShare;
    this.btnLeave = btnLeave;
    this.detailError = detailError;
    this.detailGroupDescription = detailGroupDescription;
    this.detailGroupMemberCount = detailGroupMemberCount;
    this.detailGroupName = detailGroupName;
    this.detailGroupRole = detailGroupRole;
    this.detailLoading = detailLoading;
    this.groupItemsEmpty = groupItemsEmpty;
    this.groupItemsError = groupItemsError;
    this.groupItemsProgress = groupItemsProgress;
    this.inviteCard = inviteCard;
    this.inviteCode = inviteCode;
    this.inviteExpire = inviteExpire;
    this.inviteHint = inviteHint;
    this.inviteProgress = inviteProgress;
    this.inviteSectionHeader = inviteSectionHeader;
    this.membersEmpty = membersEmpty;
    this.membersError = membersError;
    this.membersProgress = membersProgress;
    this.recyclerGroupItems = recyclerGroupItems;
    this.recyclerMembers = recyclerMembers;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGroupDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are ignored during inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGroupDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for the
    // ScrollView without adding it; attaching is decided by the flag below.
    View root = inflater.inflate(R.layout.activity_group_detail, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws here, before any view is bound.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGroupDetailBinding bind(@NonNull View rootView) {
    // Look up each required view; the first one missing is reported by its resource name.
    int id;
    // Every failed lookup breaks out of this block to the shared throw after it. The block itself
    // always ends in a return, so the throw runs only after a break.
    missingId: {
      // The same id name is used in the group list and help layouts; the lookup is limited to
      // views under this rootView, so there is no clash.
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_delete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      // Assigned to a TextView, so a MaterialButton or other TextView subclass in the layout is
      // also accepted here.
      id = R.id.btn_group_locations;
      TextView btnGroupLocations = ViewBindings.findChildViewById(rootView, id);
      if (btnGroupLocations == null) {
        break missingId;
      }

      id = R.id.btn_invite_get;
      MaterialButton btnInviteGet = ViewBindings.findChildViewById(rootView, id);
      if (btnInviteGet == null) {
        break missingId;
      }

      id = R.id.btn_invite_revoke;
      MaterialButton btnInviteRevoke = ViewBindings.findChildViewById(rootView, id);
      if (btnInviteRevoke == null) {
        break missingId;
      }

      id = R.id.btn_invite_share;
      MaterialButton btnInviteShare = ViewBindings.findChildViewById(rootView, id);
      if (btnInviteShare == null) {
        break missingId;
      }

      id = R.id.btn_leave;
      MaterialButton btnLeave = ViewBindings.findChildViewById(rootView, id);
      if (btnLeave == null) {
        break missingId;
      }

      id = R.id.detail_error;
      TextView detailError = ViewBindings.findChildViewById(rootView, id);
      if (detailError == null) {
        break missingId;
      }

      id = R.id.detail_group_description;
      TextView detailGroupDescription = ViewBindings.findChildViewById(rootView, id);
      if (detailGroupDescription == null) {
        break missingId;
      }

      id = R.id.detail_group_member_count;
      TextView detailGroupMemberCount = ViewBindings.findChildViewById(rootView, id);
      if (detailGroupMemberCount == null) {
        break missingId;
      }

      id = R.id.detail_group_name;
      TextView detailGroupName = ViewBindings.findChildViewById(rootView, id);
      if (detailGroupName == null) {
        break missingId;
      }

      id = R.id.detail_group_role;
      TextView detailGroupRole = ViewBindings.findChildViewById(rootView, id);
      if (detailGroupRole == null) {
        break missingId;
      }

      id = R.id.detail_loading;
      TextView detailLoading = ViewBindings.findChildViewById(rootView, id);
      if (detailLoading == null) {
        break missingId;
      }

      id = R.id.group_items_empty;
      TextView groupItemsEmpty = ViewBindings.findChildViewById(rootView, id);
      if (groupItemsEmpty == null) {
        break missingId;
      }

      id = R.id.group_items_error;
      TextView groupItemsError = ViewBindings.findChildViewById(rootView, id);
      if (groupItemsError == null) {
        break missingId;
      }

      id = R.id.group_items_progress;
      ProgressBar groupItemsProgress = ViewBindings.findChildViewById(rootView, id);
      if (groupItemsProgress == null) {
        break missingId;
      }

      // Type and id must both match the layout: a wrong id gives the missing-view message below,
      // while a wrong class gives ClassCastException.
      id = R.id.invite_card;
      MaterialCardView inviteCard = ViewBindings.findChildViewById(rootView, id);
      if (inviteCard == null) {
        break missingId;
      }

      id = R.id.invite_code;
      TextView inviteCode = ViewBindings.findChildViewById(rootView, id);
      if (inviteCode == null) {
        break missingId;
      }

      id = R.id.invite_expire;
      TextView inviteExpire = ViewBindings.findChildViewById(rootView, id);
      if (inviteExpire == null) {
        break missingId;
      }

      id = R.id.invite_hint;
      TextView inviteHint = ViewBindings.findChildViewById(rootView, id);
      if (inviteHint == null) {
        break missingId;
      }

      id = R.id.invite_progress;
      ProgressBar inviteProgress = ViewBindings.findChildViewById(rootView, id);
      if (inviteProgress == null) {
        break missingId;
      }

      id = R.id.invite_section_header;
      TextView inviteSectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (inviteSectionHeader == null) {
        break missingId;
      }

      id = R.id.members_empty;
      TextView membersEmpty = ViewBindings.findChildViewById(rootView, id);
      if (membersEmpty == null) {
        break missingId;
      }

      id = R.id.members_error;
      TextView membersError = ViewBindings.findChildViewById(rootView, id);
      if (membersError == null) {
        break missingId;
      }

      id = R.id.members_progress;
      ProgressBar membersProgress = ViewBindings.findChildViewById(rootView, id);
      if (membersProgress == null) {
        break missingId;
      }

      id = R.id.recycler_group_items;
      RecyclerView recyclerGroupItems = ViewBindings.findChildViewById(rootView, id);
      if (recyclerGroupItems == null) {
        break missingId;
      }

      // Last lookup in the fixed order; reaching the return below means all twenty-seven views
      // were found.
      id = R.id.recycler_members;
      RecyclerView recyclerMembers = ViewBindings.findChildViewById(rootView, id);
      if (recyclerMembers == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; argument order must match the
      // constructor parameters one for one.
      return new ActivityGroupDetailBinding((ScrollView) rootView, btnBack, btnDelete,
          btnGroupLocations, btnInviteGet, btnInviteRevoke, btnInviteShare, btnLeave, detailError,
          detailGroupDescription, detailGroupMemberCount, detailGroupName, detailGroupRole,
          detailLoading, groupItemsEmpty, groupItemsError, groupItemsProgress, inviteCard,
          inviteCode, inviteExpire, inviteHint, inviteProgress, inviteSectionHeader, membersEmpty,
          membersError, membersProgress, recyclerGroupItems, recyclerMembers);
    }
    // getResourceName returns the package:type/entry form, so a missing invite_code view yields a
    // message ending in id/invite_code after the package prefix.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
