/*
 * Binds the help chat screen, whose root is a ConstraintLayout, to typed fields. These cover the
 * header, the back, microphone and send buttons, a question EditText, three example texts, a
 * loading ProgressBar, a message RecyclerView and the containers that group them. inflate produces
 * the view tree without attaching it and may add it to the parent afterwards. bind resolves all
 * twelve children in a fixed order and throws on the first one missing, so a returned binding
 * always has every field set.
 */
package com.example.itemfinder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.itemfinder.R;

public final class ActivityHelpBinding implements ViewBinding {
  /**
   * Returned by getRoot already typed as ConstraintLayout, so callers need no cast.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnHelpMic;

  @NonNull
  public final ImageButton btnSend;

  /**
   * Declared as EditText; the layout's view under edit_question must be an EditText or a subclass.
   */
  @NonNull
  public final EditText editQuestion;

  /**
   * One field per example view: bind looks up only these three ids, so a fourth example in the
   * layout stays unbound until it gets a field, a constructor parameter and a lookup.
   */
  @NonNull
  public final TextView example1;

  @NonNull
  public final TextView example2;

  @NonNull
  public final TextView example3;

  /**
   * The header and both containers are typed as LinearLayout; switching one to another ViewGroup
   * in the layout needs the field type changed too, or bind throws ClassCastException.
   */
  @NonNull
  public final LinearLayout header;

  @NonNull
  public final LinearLayout inputContainer;

  @NonNull
  public final ProgressBar progressLoading;

  @NonNull
  public final RecyclerView recyclerMessages;

  @NonNull
  public final LinearLayout welcomeContainer;

  private ActivityHelpBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnHelpMic, @NonNull ImageButton btnSend,
      @NonNull EditText editQuestion, @NonNull TextView example1, @NonNull TextView example2,
      @NonNull TextView example3, @NonNull LinearLayout header,
      @NonNull LinearLayout inputContainer, @NonNull ProgressBar progressLoading,
      @NonNull RecyclerView recyclerMessages, @NonNull LinearLayout welcomeContainer) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnHelpMic = btnHelpMic;
    this.btnSend = btnSend;
    this.editQuestion = editQuestion;
    this.example1 = example1;
    this.example2 = example2;
    this.example3 = example3;
    this.header = header;
    this.inputContainer = inputContainer;
    this.progressLoading = progressLoading;
    this.recyclerMessages = recyclerMessages;
    this.welcomeContainer = welcomeContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout_ attributes are ignored during inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHelpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached; attaching, if asked, happens in the next step.
    View root = inflater.inflate(R.layout.activity_help, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHelpBinding bind(@NonNull View rootView) {
    // Look up each required view; the first one missing is reported by its resource name.
    int id;
    // Any null lookup jumps past the return to the shared throw after this block.
    missingId: {
      id = R.id.btn_back;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_help_mic;
      ImageButton btnHelpMic = ViewBindings.findChildViewById(rootView, id);
      if (btnHelpMic == null) {
        break missingId;
      }

      id = R.id.btn_send;
      ImageButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.edit_question;
      EditText editQuestion = ViewBindings.findChildViewById(rootView, id);
      if (editQuestion == null) {
        break missingId;
      }

      // Ids use underscores (example_1) while fields drop them (example1); the lookup depends only
      // on the id.
      id = R.id.example_1;
      TextView example1 = ViewBindings.findChildViewById(rootView, id);
      if (example1 == null) {
        break missingId;
      }

      id = R.id.example_2;
      TextView example2 = ViewBindings.findChildViewById(rootView, id);
      if (example2 == null) {
        break missingId;
      }

      id = R.id.example_3;
      TextView example3 = ViewBindings.findChildViewById(rootView, id);
      if (example3 == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.input_container;
      LinearLayout inputContainer = ViewBindings.findChildViewById(rootView, id);
      if (inputContainer == null) {
        break missingId;
      }

      id = R.id.progress_loading;
      ProgressBar progressLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressLoading == null) {
        break missingId;
      }

      id = R.id.recycler_messages;
      RecyclerView recyclerMessages = ViewBindings.findChildViewById(rootView, id);
      if (recyclerMessages == null) {
        break missingId;
      }

      // Last lookup; once it succeeds all twelve views exist and the instance can be built.
      id = R.id.welcome_container;
      LinearLayout welcomeContainer = ViewBindings.findChildViewById(rootView, id);
      if (welcomeContainer == null) {
        break missingId;
      }

      // The cast assumes a ConstraintLayout root; arguments must follow the constructor's
      // parameter order exactly.
      return new ActivityHelpBinding((ConstraintLayout) rootView, btnBack, btnHelpMic, btnSend,
          editQuestion, example1, example2, example3, header, inputContainer, progressLoading,
          recyclerMessages, welcomeContainer);
    }
    // id holds the failed lookup's id. For example, if progress_loading is absent, the message
    // names it, even if later views such as recycler_messages are also missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
