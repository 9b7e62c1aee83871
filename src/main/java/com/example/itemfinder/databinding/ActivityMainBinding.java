/*
 * Binds the views of the activity_main layout to typed final fields, so callers reach them without
 * repeated id lookups. Both inflate overloads inflate the layout and pass its root to bind. bind
 * looks up each id in a fixed order and calls the private constructor only when every required
 * view is found. Two views, the dock tip row and the result scroll, are looked up without a check
 * and may be null; every other field is guaranteed non-null. Fields are set once and never
 * reassigned, so a binding stays tied to the one view tree it was built from.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;
import com.example.itemfinder.ui.widget.AgentProgressView;
import com.example.itemfinder.ui.widget.CoachMarkOverlay;
import com.example.itemfinder.ui.widget.VoiceFabLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Holds one reference per view of a single inflated tree. An instance can only exist after bind
 * has checked every required view, because the constructor is private.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot with its concrete ConstraintLayout type. bind
   * casts the passed view to this type, so a root of any other class fails with
   * ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnHelp;

  @NonNull
  public final ImageButton btnItemList;

  @NonNull
  public final MaterialButton btnResultDismiss;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final ImageButton btnVision;

  @NonNull
  public final FloatingActionButton btnVoice;

  @NonNull
  public final CoachMarkOverlay coachOverlay;

  @NonNull
  public final MaterialCardView contentCard;

  @NonNull
  public final View fabPulseRing;

  @NonNull
  public final View fabPulseRing2;

  @NonNull
  public final View fabPulseRing3;

  @NonNull
  public final TextView fabTip;

  @NonNull
  public final View homeActionsPill;

  @NonNull
  public final FrameLayout homeBackdrop;

  @NonNull
  public final LinearLayout homeDock;

  /**
   * Nullable because bind stores whatever the lookup returns without checking it. A tree lacking
   * this id still binds, and callers must test the field before use.
   */
  @Nullable
  public final FrameLayout homeDockTipRow;

  @NonNull
  public final TextView homeGreeting;

  @NonNull
  public final LinearLayout idleContainer;

  @NonNull
  public final TextView idleHint;

  @NonNull
  public final TextView idleText;

  @NonNull
  public final LinearLayout listeningContainer;

  @NonNull
  public final TextView listeningLabel;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final AgentProgressView processingAgentProgress;

  @NonNull
  public final LinearLayout processingContainer;

  @NonNull
  public final TextView processingEcho;

  @NonNull
  public final TextView processingLabel;

  @NonNull
  public final ProgressBar processingSpinner;

  @NonNull
  public final LinearLayout recordCardStack;

  @NonNull
  public final TextView resultAction;

  @NonNull
  public final LinearLayout resultContainer;

  @NonNull
  public final TextView resultLabel;

  /**
   * Filled the same way as homeDockTipRow, with no null check, so it is null when the bound tree
   * has no view with this id.
   */
  @Nullable
  public final ScrollView resultScroll;

  @NonNull
  public final LinearLayout slideHint;

  @NonNull
  public final ImageView slideIcon;

  @NonNull
  public final TextView slideText;

  @NonNull
  public final View slideTrack;

  @NonNull
  public final VoiceFabLayout voiceFabLayout;

  @NonNull
  public final TextView voiceHeardText;

  @NonNull
  public final TextView voiceInputText;

  @NonNull
  public final TextView voiceResultText;

  @NonNull
  public final LinearLayout volumeWave;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnHelp,
      @NonNull ImageButton btnItemList, @NonNull MaterialButton btnResultDismiss,
      @NonNull ImageButton btnSettings, @NonNull ImageButton btnVision,
      @NonNull FloatingActionButton btnVoice, @NonNull CoachMarkOverlay coachOverlay,
      @NonNull MaterialCardView contentCard, @NonNull View fabPulseRing,
      @NonNull View fabPulseRing2, @NonNull View fabPulseRing3, @NonNull TextView fabTip,
      @NonNull View homeActionsPill, @NonNull FrameLayout homeBackdrop,
      @NonNull LinearLayout homeDock, @Nullable FrameLayout homeDockTipRow,
      @NonNull TextView homeGreeting, @NonNull LinearLayout idleContainer,
      @NonNull TextView idleHint, @NonNull TextView idleText,
      @NonNull LinearLayout listeningContainer, @NonNull TextView listeningLabel,
      @NonNull TextView pageTitle, @NonNull AgentProgressView processingAgentProgress,
      @NonNull LinearLayout processingContainer, @NonNull TextView processingEcho,
      @NonNull TextView processingLabel, @NonNull ProgressBar processingSpinner,
      @NonNull LinearLayout recordCardStack, @NonNull TextView resultAction,
      @NonNull LinearLayout resultContainer, @NonNull TextView resultLabel,
      @Nullable ScrollView resultScroll, @NonNull LinearLayout slideHint,
      @NonNull ImageView slideIcon, @NonNull TextView slideText, @NonNull View slideTrack,
      @NonNull VoiceFabLayout voiceFabLayout, @NonNull TextView voiceHeardText,
      @NonNull TextView voiceInputText, @NonNull TextView voiceResultText,
      @NonNull LinearLayout volumeWave) {
    this.rootView = rootView;
    this.btnHelp = btnHelp;
    this.btnItemList = btnItemList;
    this.btnResultDismiss = btnResultDismiss;
    this.btnSettings = btnSettings;
    this.btnVision = btnVision;
    this.btnVoice = btnVoice;
    this.coachOverlay = coachOverlay;
    this.contentCard = contentCard;
    this.fabPulseRing = fabPulseRing;
    this.fabPulseRing2 = fabPulseRing2;
    this.fabPulseRing3 = fabPulseRing3;
    this.fabTip = fabTip;
    this.homeActionsPill = homeActionsPill;
    this.homeBackdrop = homeBackdrop;
    this.homeDock = homeDock;
    this.homeDockTipRow = homeDockTipRow;
    this.homeGreeting = homeGreeting;
    this.idleContainer = idleContainer;
    this.idleHint = idleHint;
    this.idleText = idleText;
    this.listeningContainer = listeningContainer;
    this.listeningLabel = listeningLabel;
    this.pageTitle = pageTitle;
    this.processingAgentProgress = processingAgentProgress;
    this.processingContainer = processingContainer;
    this.processingEcho = processingEcho;
    this.processingLabel = processingLabel;
    this.processingSpinner = processingSpinner;
    this.recordCardStack = recordCardStack;
    this.resultAction = resultAction;
    this.resultContainer = resultContainer;
    this.resultLabel = resultLabel;
    this.resultScroll = resultScroll;
    this.slideHint = slideHint;
    this.slideIcon = slideIcon;
    this.slideText = slideText;
    this.slideTrack = slideTrack;
    this.voiceFabLayout = voiceFabLayout;
    this.voiceHeardText = voiceHeardText;
    this.voiceInputText = voiceInputText;
    this.voiceResultText = voiceResultText;
    this.volumeWave = volumeWave;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root instance on every call; this is the view to attach to a window or
    // parent.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and never attaches, so the root's layout params are not resolved against
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attaching, even when attachToParent is true. The inflater still
    // derives layout params from parent when one is given, and it returns the layout root rather
    // than the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional addView, so a missing view still throws even though the root
    // is already attached to parent.
    return bind(root);
  }

  /**
   * Resolves every id under rootView in declaration order and stops at the first required view
   * that is missing. For example, with btn_help present and btn_item_list absent, the block breaks
   * with id equal to R.id.btn_item_list, and that name ends up in the exception.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its id left in "id".
    int id;
    // The success path returns from inside this labeled block, so leaving the block can only mean
    // a break, and the code after it runs only on failure.
    missingId: {
      // Each step assigns id before its lookup, so a break reports exactly the view that failed.
      id = R.id.btn_help;
      // findChildViewById returns null when no view under rootView has this id. Its generic result
      // is cast to the declared type, so a view of another class with this id fails with
      // ClassCastException rather than a null result.
      ImageButton btnHelp = ViewBindings.findChildViewById(rootView, id);
      if (btnHelp == null) {
        break missingId;
      }

      id = R.id.btn_item_list;
      ImageButton btnItemList = ViewBindings.findChildViewById(rootView, id);
      if (btnItemList == null) {
        break missingId;
      }

      id = R.id.btn_result_dismiss;
      MaterialButton btnResultDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnResultDismiss == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btn_vision;
      ImageButton btnVision = ViewBindings.findChildViewById(rootView, id);
      if (btnVision == null) {
        break missingId;
      }

      id = R.id.btn_voice;
      FloatingActionButton btnVoice = ViewBindings.findChildViewById(rootView, id);
      if (btnVoice == null) {
        break missingId;
      }

      id = R.id.coach_overlay;
      CoachMarkOverlay coachOverlay = ViewBindings.findChildViewById(rootView, id);
      if (coachOverlay == null) {
        break missingId;
      }

      id = R.id.content_card;
      MaterialCardView contentCard = ViewBindings.findChildViewById(rootView, id);
      if (contentCard == null) {
        break missingId;
      }

      id = R.id.fab_pulse_ring;
      View fabPulseRing = ViewBindings.findChildViewById(rootView, id);
      if (fabPulseRing == null) {
        break missingId;
      }

      id = R.id.fab_pulse_ring_2;
      View fabPulseRing2 = ViewBindings.findChildViewById(rootView, id);
      if (fabPulseRing2 == null) {
        break missingId;
      }

      id = R.id.fab_pulse_ring_3;
      View fabPulseRing3 = ViewBindings.findChildViewById(rootView, id);
      if (fabPulseRing3 == null) {
        break missingId;
      }

      id = R.id.fab_tip;
      TextView fabTip = ViewBindings.findChildViewById(rootView, id);
      if (fabTip == null) {
        break missingId;
      }

      id = R.id.home_actions_pill;
      View homeActionsPill = ViewBindings.findChildViewById(rootView, id);
      if (homeActionsPill == null) {
        break missingId;
      }

      id = R.id.home_backdrop;
      FrameLayout homeBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (homeBackdrop == null) {
        break missingId;
      }

      id = R.id.home_dock;
      LinearLayout homeDock = ViewBindings.findChildViewById(rootView, id);
      if (homeDock == null) {
        break missingId;
      }

      // No null check, because this lookup is allowed to fail. id is reassigned at the next step,
      // so a later break still names the correct view.
      id = R.id.home_dock_tip_row;
      FrameLayout homeDockTipRow = ViewBindings.findChildViewById(rootView, id);

      id = R.id.home_greeting;
      TextView homeGreeting = ViewBindings.findChildViewById(rootView, id);
      if (homeGreeting == null) {
        break missingId;
      }

      id = R.id.idle_container;
      LinearLayout idleContainer = ViewBindings.findChildViewById(rootView, id);
      if (idleContainer == null) {
        break missingId;
      }

      id = R.id.idle_hint;
      TextView idleHint = ViewBindings.findChildViewById(rootView, id);
      if (idleHint == null) {
        break missingId;
      }

      id = R.id.idle_text;
      TextView idleText = ViewBindings.findChildViewById(rootView, id);
      if (idleText == null) {
        break missingId;
      }

      id = R.id.listening_container;
      LinearLayout listeningContainer = ViewBindings.findChildViewById(rootView, id);
      if (listeningContainer == null) {
        break missingId;
      }

      id = R.id.listening_label;
      TextView listeningLabel = ViewBindings.findChildViewById(rootView, id);
      if (listeningLabel == null) {
        break missingId;
      }

      id = R.id.page_title;
      TextView pageTitle = ViewBindings.findChildViewById(rootView, id);
      if (pageTitle == null) {
        break missingId;
      }

      id = R.id.processing_agent_progress;
      AgentProgressView processingAgentProgress = ViewBindings.findChildViewById(rootView, id);
      if (processingAgentProgress == null) {
        break missingId;
      }

      id = R.id.processing_container;
      LinearLayout processingContainer = ViewBindings.findChildViewById(rootView, id);
      if (processingContainer == null) {
        break missingId;
      }

      id = R.id.processing_echo;
      TextView processingEcho = ViewBindings.findChildViewById(rootView, id);
      if (processingEcho == null) {
        break missingId;
      }

      id = R.id.processing_label;
      TextView processingLabel = ViewBindings.findChildViewById(rootView, id);
      if (processingLabel == null) {
        break missingId;
      }

      id = R.id.processing_spinner;
      ProgressBar processingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (processingSpinner == null) {
        break missingId;
      }

      id = R.id.record_card_stack;
      LinearLayout recordCardStack = ViewBindings.findChildViewById(rootView, id);
      if (recordCardStack == null) {
        break missingId;
      }

      id = R.id.result_action;
      TextView resultAction = ViewBindings.findChildViewById(rootView, id);
      if (resultAction == null) {
        break missingId;
      }

      id = R.id.result_container;
      LinearLayout resultContainer = ViewBindings.findChildViewById(rootView, id);
      if (resultContainer == null) {
        break missingId;
      }

      id = R.id.result_label;
      TextView resultLabel = ViewBindings.findChildViewById(rootView, id);
      if (resultLabel == null) {
        break missingId;
      }

      // Follows the same optional pattern as the tip row: a null result goes straight into the
      // constructor.
      id = R.id.result_scroll;
      ScrollView resultScroll = ViewBindings.findChildViewById(rootView, id);

      id = R.id.slide_hint;
      LinearLayout slideHint = ViewBindings.findChildViewById(rootView, id);
      if (slideHint == null) {
        break missingId;
      }

      id = R.id.slide_icon;
      ImageView slideIcon = ViewBindings.findChildViewById(rootView, id);
      if (slideIcon == null) {
        break missingId;
      }

      id = R.id.slide_text;
      TextView slideText = ViewBindings.findChildViewById(rootView, id);
      if (slideText == null) {
        break missingId;
      }

      id = R.id.slide_track;
      View slideTrack = ViewBindings.findChildViewById(rootView, id);
      if (slideTrack == null) {
        break missingId;
      }

      id = R.id.voice_fab_layout;
      VoiceFabLayout voiceFabLayout = ViewBindings.findChildViewById(rootView, id);
      if (voiceFabLayout == null) {
        break missingId;
      }

      id = R.id.voice_heard_text;
      TextView voiceHeardText = ViewBindings.findChildViewById(rootView, id);
      if (voiceHeardText == null) {
        break missingId;
      }

      id = R.id.voice_input_text;
      TextView voiceInputText = ViewBindings.findChildViewById(rootView, id);
      if (voiceInputText == null) {
        break missingId;
      }

      id = R.id.voice_result_text;
      TextView voiceResultText = ViewBindings.findChildViewById(rootView, id);
      if (voiceResultText == null) {
        break missingId;
      }

      // Because the lookups run in this fixed order, only the earliest missing view is reported
      // when several are absent.
      id = R.id.volume_wave;
      LinearLayout volumeWave = ViewBindings.findChildViewById(rootView, id);
      if (volumeWave == null) {
        break missingId;
      }

      // Reached only when every required lookup succeeded. This cast is where a root that is not a
      // ConstraintLayout fails, with ClassCastException instead of the missing-view error.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnHelp, btnItemList,
          btnResultDismiss, btnSettings, btnVision, btnVoice, coachOverlay, contentCard,
          fabPulseRing, fabPulseRing2, fabPulseRing3, fabTip, homeActionsPill, homeBackdrop,
          homeDock, homeDockTipRow, homeGreeting, idleContainer, idleHint, idleText,
          listeningContainer, listeningLabel, pageTitle, processingAgentProgress,
          processingContainer, processingEcho, processingLabel, processingSpinner, recordCardStack,
          resultAction, resultContainer, resultLabel, resultScroll, slideHint, slideIcon,
          slideText, slideTrack, voiceFabLayout, voiceHeardText, voiceInputText, voiceResultText,
          volumeWave);
    }
    // Runs only after a break. It turns the numeric id into its full resource name so the message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Signals that the layout lacks a required id. No instance has been created, so nothing is
    // left partly bound.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
