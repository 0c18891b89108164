/*
 * Wraps the adhan alert layout so callers get its root LinearLayout and four required child views
 * as typed fields instead of repeated lookups. Callers either inflate, which builds the view tree
 * and passes it to bind, or call bind on a tree that already exists. bind resolves every view
 * once, and the object then only holds those references.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.GlassButton;

/**
 * A view binding for the {@code activity_adhan_alert} layout that
 * provides direct references to views that have IDs.
 */
public final class ActivityAdhanAlertBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView alertBrand;

  @NonNull
  public final TextView alertTime;

  @NonNull
  public final TextView alertTitle;

  @NonNull
  public final GlassButton btnDismiss;

  private ActivityAdhanAlertBinding(@NonNull LinearLayout rootView, @NonNull ImageView alertBrand,
      @NonNull TextView alertTime, @NonNull TextView alertTitle, @NonNull GlassButton btnDismiss) {
    this.rootView = rootView;
    this.alertBrand = alertBrand;
    this.alertTime = alertTime;
    this.alertTitle = alertTitle;
    this.btnDismiss = btnDismiss;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdhanAlertBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdhanAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets parent supply layout parameters while still
    // returning the layout's own root, which bind needs. Attaching happens separately, and then
    // parent must be non-null.
    View root = inflater.inflate(R.layout.activity_adhan_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdhanAlertBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // Lookups run in field order, and the first null exits this block with id still set to that
    // view's ID; reaching the return means all four views exist.
    missingId: {
      id = R.id.alert_brand;
      ImageView alertBrand = ViewBindings.findChildViewById(rootView, id);
      if (alertBrand == null) {
        break missingId;
      }

      id = R.id.alert_time;
      TextView alertTime = ViewBindings.findChildViewById(rootView, id);
      if (alertTime == null) {
        break missingId;
      }

      id = R.id.alert_title;
      TextView alertTitle = ViewBindings.findChildViewById(rootView, id);
      if (alertTitle == null) {
        break missingId;
      }

      id = R.id.btn_dismiss;
      GlassButton btnDismiss = ViewBindings.findChildViewById(rootView, id);
      if (btnDismiss == null) {
        break missingId;
      }

      // The cast expects the layout's top element to be a LinearLayout; any other root type fails
      // here with a ClassCastException.
      return new ActivityAdhanAlertBinding((LinearLayout) rootView, alertBrand, alertTime,
          alertTitle, btnDismiss);
    }
    // The numeric ID becomes a full resource name such as package:id/alert_time, so the error
    // names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
