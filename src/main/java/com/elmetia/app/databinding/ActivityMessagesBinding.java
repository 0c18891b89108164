/*
 * Binds the activity_messages layout, which has a toolbar, a list container and an empty-state
 * text, into a typed holder. The inflate overloads create the layout and hand its root to bind.
 * bind then resolves the three children by id and returns them together, or throws naming the
 * first one that is missing.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * Same contract as the other binding: immutable fields, built only through bind.
 */
public final class ActivityMessagesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView msgEmpty;

  @NonNull
  public final LinearLayout msgList;

  @NonNull
  public final MaterialToolbar msgToolbar;

  private ActivityMessagesBinding(@NonNull LinearLayout rootView, @NonNull TextView msgEmpty,
      @NonNull LinearLayout msgList, @NonNull MaterialToolbar msgToolbar) {
    this.rootView = rootView;
    this.msgEmpty = msgEmpty;
    this.msgList = msgList;
    this.msgToolbar = msgToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so root is the layout itself, then attaches manually when asked; parent
    // must be non-null in that case.
    View root = inflater.inflate(R.layout.activity_messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMessagesBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Checks msg_empty, msg_list and msg_toolbar in that order, breaking out at the first one not
    // found. id keeps the failing lookup's value for the message below.
    missingId: {
      id = R.id.msg_empty;
      TextView msgEmpty = ViewBindings.findChildViewById(rootView, id);
      if (msgEmpty == null) {
        break missingId;
      }

      id = R.id.msg_list;
      LinearLayout msgList = ViewBindings.findChildViewById(rootView, id);
      if (msgList == null) {
        break missingId;
      }

      id = R.id.msg_toolbar;
      MaterialToolbar msgToolbar = ViewBindings.findChildViewById(rootView, id);
      if (msgToolbar == null) {
        break missingId;
      }

      // Requires the root to be a LinearLayout, because the cast throws for any other view type.
      return new ActivityMessagesBinding((LinearLayout) rootView, msgEmpty, msgList, msgToolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
