/*
 * Gives typed access to every view of the settings layout, 31 views under a ScrollView root.
 * inflate builds the tree from R.layout.activity_settings and passes the root to bind. bind looks
 * up each required child in alphabetical field order and builds the binding only when all of them
 * are found; otherwise it throws and names the first missing id. Callers then reach rows, value
 * labels, radio groups and their buttons through public final fields. Because the layout root is a
 * ScrollView, which holds a single direct child, every one of these views lives in that child's
 * subtree.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Built only through bind and the private constructor, so no instance can exist with a null field.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the view a caller installs on screen, and every public field below
   * is found somewhere inside it.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * A MaterialCardView rather than a plain container, distinct from agentModeRow below. Code that
   * changes one of the two, such as its visibility, does not change the other unless the row sits
   * inside the card in the layout.
   */
  @NonNull
  public final MaterialCardView agentModeCard;

  @NonNull
  public final LinearLayout agentModeRow;

  @NonNull
  public final TextView agentModeValue;

  @NonNull
  public final TextView aiUsageValue;

  @NonNull
  public final ImageButton btnBack;

  /**
   * btnExport, btnImport and btnLogout are LinearLayouts, not Buttons. Click listeners are set on
   * the whole layout, and any text or icon inside them has no field here.
   */
  @NonNull
  public final LinearLayout btnExport;

  @NonNull
  public final LinearLayout btnImport;

  @NonNull
  public final LinearLayout btnLogout;

  /**
   * Its three options are bound separately as radioFontLarge, radioFontMedium and radioFontSmall.
   * A checked-change listener on this group reports one of their ids.
   */
  @NonNull
  public final RadioGroup fontSizeRadioGroup;

  @NonNull
  public final LinearLayout fontSizeRow;

  @NonNull
  public final TextView fontSizeValue;

  @NonNull
  public final TextView groupsEntryValue;

  @NonNull
  public final LinearLayout groupsRow;

  @NonNull
  public final LinearLayout homeStyleRow;

  @NonNull
  public final TextView homeStyleValue;

  @NonNull
  public final TextView membershipEntryValue;

  @NonNull
  public final LinearLayout membershipRow;

  @NonNull
  public final LinearLayout nicknameRow;

  @NonNull
  public final TextView nicknameValue;

  /**
   * The radio buttons are nested inside their groups but are still found, because the lookup
   * searches the whole subtree below the root, not just its direct children.
   */
  @NonNull
  public final RadioButton radioFontLarge;

  @NonNull
  public final RadioButton radioFontMedium;

  @NonNull
  public final RadioButton radioFontSmall;

  /**
   * radioNeutral and radioWarm are the only buttons bound for themeRadioGroup. An option added to
   * the layout without an id gets no field.
   */
  @NonNull
  public final RadioButton radioNeutral;

  @NonNull
  public final RadioButton radioWarm;

  @NonNull
  public final TextView schedulesEntryValue;

  @NonNull
  public final LinearLayout schedulesRow;

  /**
   * Paired with themeRow and themeValue, in the same pattern as the font-size group with
   * fontSizeRow and fontSizeValue.
   */
  @NonNull
  public final RadioGroup themeRadioGroup;

  @NonNull
  public final LinearLayout themeRow;

  @NonNull
  public final TextView themeValue;

  /**
   * Bound as a TextView, so toolbar offers only text APIs here and no menu or navigation APIs.
   */
  @NonNull
  public final TextView toolbar;

  @NonNull
  public final TextView versionText;

  /**
   * Only stores references. All the lookup and checking has already happened in bind, which passes
   * the views in the same order as the parameters; swapping two arguments of the same type would
   * compile but bind the wrong view.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView agentModeCard, @NonNull LinearLayout agentModeRow,
      @NonNull TextView agentModeValue, @NonNull TextView aiUsageValue,
      @NonNull ImageButton btnBack, @NonNull LinearLayout btnExport,
      @NonNull LinearLayout btnImport, @NonNull LinearLayout btnLogout,
      @NonNull RadioGroup fontSizeRadioGroup, @NonNull LinearLayout fontSizeRow,
      @NonNull TextView fontSizeValue, @NonNull TextView groupsEntryValue,
      @NonNull LinearLayout groupsRow, @NonNull LinearLayout homeStyleRow,
      @NonNull TextView homeStyleValue, @NonNull TextView membershipEntryValue,
      @NonNull LinearLayout membershipRow, @NonNull LinearLayout nicknameRow,
      @NonNull TextView nicknameValue, @NonNull RadioButton radioFontLarge,
      @NonNull RadioButton radioFontMedium, @NonNull RadioButton radioFontSmall,
      @NonNull RadioButton radioNeutral, @NonNull RadioButton radioWarm,
      @NonNull TextView schedulesEntryValue, @NonNull LinearLayout schedulesRow,
      @NonNull RadioGroup themeRadioGroup, @NonNull LinearLayout themeRow,
      @NonNull TextView themeValue, @NonNull TextView toolbar, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.agentModeCard = agentModeCard;
    this.agentModeRow = agentModeRow;
    this.agentModeValue = agentModeValue;
    this.aiUsageValue = aiUsageValue;
    this.btnBack = btnBack;
    this.btnExport = btnExport;
    this.btnImport = btnImport;
    this.btnLogout = btnLogout;
    this.fontSizeRadioGroup = fontSizeRadioGroup;
    this.fontSizeRow = fontSizeRow;
    this.fontSizeValue = fontSizeValue;
    this.groupsEntryValue = groupsEntryValue;
    this.groupsRow = groupsRow;
    this.homeStyleRow = homeStyleRow;
    this.homeStyleValue = homeStyleValue;
    this.membershipEntryValue = membershipEntryValue;
    this.membershipRow = membershipRow;
    this.nicknameRow = nicknameRow;
    this.nicknameValue = nicknameValue;
    this.radioFontLarge = radioFontLarge;
    this.radioFontMedium = radioFontMedium;
    this.radioFontSmall = radioFontSmall;
    this.radioNeutral = radioNeutral;
    this.radioWarm = radioWarm;
    this.schedulesEntryValue = schedulesEntryValue;
    this.schedulesRow = schedulesRow;
    this.themeRadioGroup = themeRadioGroup;
    this.themeRow = themeRow;
    this.themeValue = themeValue;
    this.toolbar = toolbar;
    this.versionText = versionText;
  }

  /**
   * Narrows the ViewBinding return type to ScrollView so callers can use scroll methods on the
   * root without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout params are not resolved against any container until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the layout params; attaching is left to the explicit addView, so bind
    // sees the layout root itself. A true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id first and breaks out on a null result. The code after this labelled block
    // therefore knows exactly which of the 31 lookups failed. With several views absent, only the
    // first in this order, starting with agent_mode_card, is reported.
    missingId: {
      id = R.id.agent_mode_card;
      MaterialCardView agentModeCard = ViewBindings.findChildViewById(rootView, id);
      if (agentModeCard == null) {
        break missingId;
      }

      id = R.id.agent_mode_row;
      LinearLayout agentModeRow = ViewBindings.findChildViewById(rootView, id);
      if (agentModeRow == null) {
        break missingId;
      }

      id = R.id.agent_mode_value;
      TextView agentModeValue = ViewBindings.findChildViewById(rootView, id);
      if (agentModeValue == null) {
        break missingId;
      }

      id = R.id.ai_usage_value;
      TextView aiUsageValue = ViewBindings.findChildViewById(rootView, id);
      if (aiUsageValue == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_export;
      LinearLayout btnExport = ViewBindings.findChildViewById(rootView, id);
      if (btnExport == null) {
        break missingId;
      }

      id = R.id.btn_import;
      LinearLayout btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      id = R.id.btn_logout;
      LinearLayout btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      // Each view is checked before the next lookup. If a layout lacks, say,
      // font_size_radio_group, the lookups after it never run and the error names that id.
      id = R.id.font_size_radio_group;
      RadioGroup fontSizeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeRadioGroup == null) {
        break missingId;
      }

      id = R.id.font_size_row;
      LinearLayout fontSizeRow = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeRow == null) {
        break missingId;
      }

      id = R.id.font_size_value;
      TextView fontSizeValue = ViewBindings.findChildViewById(rootView, id);
      if (fontSizeValue == null) {
        break missingId;
      }

      id = R.id.groups_entry_value;
      TextView groupsEntryValue = ViewBindings.findChildViewById(rootView, id);
      if (groupsEntryValue == null) {
        break missingId;
      }

      id = R.id.groups_row;
      LinearLayout groupsRow = ViewBindings.findChildViewById(rootView, id);
      if (groupsRow == null) {
        break missingId;
      }

      id = R.id.home_style_row;
      LinearLayout homeStyleRow = ViewBindings.findChildViewById(rootView, id);
      if (homeStyleRow == null) {
        break missingId;
      }

      id = R.id.home_style_value;
      TextView homeStyleValue = ViewBindings.findChildViewById(rootView, id);
      if (homeStyleValue == null) {
        break missingId;
      }

      id = R.id.membership_entry_value;
      TextView membershipEntryValue = ViewBindings.findChildViewById(rootView, id);
      if (membershipEntryValue == null) {
        break missingId;
      }

      id = R.id.membership_row;
      LinearLayout membershipRow = ViewBindings.findChildViewById(rootView, id);
      if (membershipRow == null) {
        break missingId;
      }

      id = R.id.nickname_row;
      LinearLayout nicknameRow = ViewBindings.findChildViewById(rootView, id);
      if (nicknameRow == null) {
        break missingId;
      }

      id = R.id.nickname_value;
      TextView nicknameValue = ViewBindings.findChildViewById(rootView, id);
      if (nicknameValue == null) {
        break missingId;
      }

      // The font-size buttons are looked up large, medium, small, which is the field order, not
      // their likely order on screen.
      id = R.id.radio_font_large;
      RadioButton radioFontLarge = ViewBindings.findChildViewById(rootView, id);
      if (radioFontLarge == null) {
        break missingId;
      }

      id = R.id.radio_font_medium;
      RadioButton radioFontMedium = ViewBindings.findChildViewById(rootView, id);
      if (radioFontMedium == null) {
        break missingId;
      }

      id = R.id.radio_font_small;
      RadioButton radioFontSmall = ViewBindings.findChildViewById(rootView, id);
      if (radioFontSmall == null) {
        break missingId;
      }

      id = R.id.radio_neutral;
      RadioButton radioNeutral = ViewBindings.findChildViewById(rootView, id);
      if (radioNeutral == null) {
        break missingId;
      }

      id = R.id.radio_warm;
      RadioButton radioWarm = ViewBindings.findChildViewById(rootView, id);
      if (radioWarm == null) {
        break missingId;
      }

      id = R.id.schedules_entry_value;
      TextView schedulesEntryValue = ViewBindings.findChildViewById(rootView, id);
      if (schedulesEntryValue == null) {
        break missingId;
      }

      id = R.id.schedules_row;
      LinearLayout schedulesRow = ViewBindings.findChildViewById(rootView, id);
      if (schedulesRow == null) {
        break missingId;
      }

      // theme_radio_group is checked after schedules_row, so a layout missing both reports
      // schedules_row.
      id = R.id.theme_radio_group;
      RadioGroup themeRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (themeRadioGroup == null) {
        break missingId;
      }

      id = R.id.theme_row;
      LinearLayout themeRow = ViewBindings.findChildViewById(rootView, id);
      if (themeRow == null) {
        break missingId;
      }

      id = R.id.theme_value;
      TextView themeValue = ViewBindings.findChildViewById(rootView, id);
      if (themeValue == null) {
        break missingId;
      }

      id = R.id.toolbar;
      TextView toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.version_text;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // Reached only when all 31 lookups succeeded. The cast throws ClassCastException if the view
      // passed to bind is not a ScrollView, for example an inner child instead of the layout root.
      return new ActivitySettingsBinding((ScrollView) rootView, agentModeCard, agentModeRow,
          agentModeValue, aiUsageValue, btnBack, btnExport, btnImport, btnLogout, fontSizeRadioGroup,
          fontSizeRow, fontSizeValue, groupsEntryValue, groupsRow, homeStyleRow, homeStyleValue,
          membershipEntryValue, membershipRow, nicknameRow, nicknameValue, radioFontLarge,
          radioFontMedium, radioFontSmall, radioNeutral, radioWarm, schedulesEntryValue,
          schedulesRow, themeRadioGroup, themeRow, themeValue, toolbar, versionText);
    }
    // getResourceName converts the failed numeric id into its package:type/entry name for the
    // message. The method always exits by throwing here, never by returning null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
