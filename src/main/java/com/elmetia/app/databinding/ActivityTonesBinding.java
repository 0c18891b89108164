/*
 * Binds the activity_tones layout, exposing its toolbar, a hint TextView and a LinearLayout list,
 * with the LinearLayout root behind getRoot. Both inflate overloads delegate to bind, which finds
 * all three children before the private constructor stores them. The fields are final and never
 * null once the object exists.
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

public final class ActivityTonesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tonesHint;

  @NonNull
  public final LinearLayout tonesList;

  @NonNull
  public final MaterialToolbar tonesToolbar;

  /**
   * Private, so an instance exists only after bind has found all three views.
   */
  private ActivityTonesBinding(@NonNull LinearLayout rootView, @NonNull TextView tonesHint,
      @NonNull LinearLayout tonesList, @NonNull MaterialToolbar tonesToolbar) {
    this.rootView = rootView;
    this.tonesHint = tonesHint;
    this.tonesList = tonesList;
    this.tonesToolbar = tonesToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTonesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTonesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps root as the layout's LinearLayout; the parent,
    // when given, only supplies layout params.
    View root = inflater.inflate(R.layout.activity_tones, parent, false);
    // When true, parent must be non-null for this addView call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTonesBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id naming that view.
    int id;
    // tones_hint is checked first, so if every child is missing, the error names tones_hint.
    missingId: {
      id = R.id.tones_hint;
      TextView tonesHint = ViewBindings.findChildViewById(rootView, id);
      if (tonesHint == null) {
        break missingId;
      }

      id = R.id.tones_list;
      LinearLayout tonesList = ViewBindings.findChildViewById(rootView, id);
      if (tonesList == null) {
        break missingId;
      }

      id = R.id.tones_toolbar;
      MaterialToolbar tonesToolbar = ViewBindings.findChildViewById(rootView, id);
      if (tonesToolbar == null) {
        break missingId;
      }

      // The LinearLayout cast is the last check; a root of another type throws ClassCastException
      // here.
      return new ActivityTonesBinding((LinearLayout) rootView, tonesHint, tonesList, tonesToolbar);
    }
    // The qualified resource name makes the failure message point at the exact absent id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
