/*
 * Binds the activity_thread layout, exposing its toolbar, a list container, an input field, a send
 * button and the row that holds the input. Callers inflate through either overload or bind an
 * existing tree, and bind finds all five children before calling the private constructor. Every
 * field is final and non-null, because a missing child makes bind throw instead of returning.
 * Views added into threadList later do not change these references, since the binding only stores
 * what bind found.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.GlassButton;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityThreadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout threadCompose;

  /**
   * Typed as EditText, so bind needs the thread_input view to be an EditText or a subclass.
   */
  @NonNull
  public final EditText threadInput;

  @NonNull
  public final LinearLayout threadList;

  @NonNull
  public final GlassButton threadSend;

  @NonNull
  public final MaterialToolbar threadToolbar;

  /**
   * Only bind calls this, after each argument has been found; two LinearLayout parameters sit side
   * by side, so their order must match the call in bind.
   */
  private ActivityThreadBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout threadCompose, @NonNull EditText threadInput,
      @NonNull LinearLayout threadList, @NonNull GlassButton threadSend,
      @NonNull MaterialToolbar threadToolbar) {
    this.rootView = rootView;
    this.threadCompose = threadCompose;
    this.threadInput = threadInput;
    this.threadList = threadList;
    this.threadSend = threadSend;
    this.threadToolbar = threadToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityThreadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityThreadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params; attaching happens below, keeping root as this
    // layout's own top view.
    View root = inflater.inflate(R.layout.activity_thread, parent, false);
    // attachToParent true needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityThreadBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id naming that view.
    int id;
    // Checks run from thread_compose to thread_toolbar, and the first absent id stops the block
    // and is the one reported.
    missingId: {
      id = R.id.thread_compose;
      LinearLayout threadCompose = ViewBindings.findChildViewById(rootView, id);
      if (threadCompose == null) {
        break missingId;
      }

      id = R.id.thread_input;
      EditText threadInput = ViewBindings.findChildViewById(rootView, id);
      if (threadInput == null) {
        break missingId;
      }

      id = R.id.thread_list;
      LinearLayout threadList = ViewBindings.findChildViewById(rootView, id);
      if (threadList == null) {
        break missingId;
      }

      id = R.id.thread_send;
      GlassButton threadSend = ViewBindings.findChildViewById(rootView, id);
      if (threadSend == null) {
        break missingId;
      }

      id = R.id.thread_toolbar;
      MaterialToolbar threadToolbar = ViewBindings.findChildViewById(rootView, id);
      if (threadToolbar == null) {
        break missingId;
      }

      // The cast means the layout's root must be a LinearLayout; it is reached only when all five
      // lookups succeed.
      return new ActivityThreadBinding((LinearLayout) rootView, threadCompose, threadInput,
          threadList, threadSend, threadToolbar);
    }
    // getResourceName turns the failing int id into its qualified name, such as one ending in
    // id/thread_send, for the error text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
