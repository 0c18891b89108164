/*
 * Binds the widget_next_prayer layout: a LinearLayout root with a countdown Chronometer, text
 * views for the dhikr, the name and the time, and an image button. inflate builds the layout and
 * hands it to bind. bind looks up each child by id in a fixed order and stops at the first missing
 * one, reporting its resource name in a NullPointerException. The root is exposed both through
 * getRoot and through widgetRoot, which refer to the same view.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;

public final class WidgetNextPrayerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This is a Chronometer rather than a plain TextView, so it can count time on its own once it is
   * started.
   */
  @NonNull
  public final Chronometer widgetCountdown;

  @NonNull
  public final TextView widgetDhikr;

  @NonNull
  public final TextView widgetName;

  @NonNull
  public final ImageButton widgetRadio;

  /**
   * This is the root LinearLayout itself, not a separate child.
   */
  @NonNull
  public final LinearLayout widgetRoot;

  @NonNull
  public final TextView widgetTime;

  private WidgetNextPrayerBinding(@NonNull LinearLayout rootView,
      @NonNull Chronometer widgetCountdown, @NonNull TextView widgetDhikr,
      @NonNull TextView widgetName, @NonNull ImageButton widgetRadio,
      @NonNull LinearLayout widgetRoot, @NonNull TextView widgetTime) {
    this.rootView = rootView;
    this.widgetCountdown = widgetCountdown;
    this.widgetDhikr = widgetDhikr;
    this.widgetName = widgetName;
    this.widgetRadio = widgetRadio;
    this.widgetRoot = widgetRoot;
    this.widgetTime = widgetTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetNextPrayerBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form inflates with no parent, leaving the widget detached and without
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetNextPrayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view. addView below does, and it requires parent to be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.widget_next_prayer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetNextPrayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The order is countdown, dhikr, name, radio, then time. Each lookup stores its id first; for
    // example, if widget_radio is absent, the first three lookups succeed, the break leaves with
    // the widget_radio id, and widget_time is never searched.
    missingId: {
      id = R.id.widget_countdown;
      // A view with this id that is not a Chronometer would throw ClassCastException instead of
      // being reported as missing.
      Chronometer widgetCountdown = ViewBindings.findChildViewById(rootView, id);
      if (widgetCountdown == null) {
        break missingId;
      }

      id = R.id.widget_dhikr;
      TextView widgetDhikr = ViewBindings.findChildViewById(rootView, id);
      if (widgetDhikr == null) {
        break missingId;
      }

      id = R.id.widget_name;
      TextView widgetName = ViewBindings.findChildViewById(rootView, id);
      if (widgetName == null) {
        break missingId;
      }

      id = R.id.widget_radio;
      ImageButton widgetRadio = ViewBindings.findChildViewById(rootView, id);
      if (widgetRadio == null) {
        break missingId;
      }

      // widgetRoot comes from casting the root, not from a lookup, so it cannot cause a break. id
      // still holds the widget_radio id at this point.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      id = R.id.widget_time;
      TextView widgetTime = ViewBindings.findChildViewById(rootView, id);
      if (widgetTime == null) {
        break missingId;
      }

      // rootView and widgetRoot receive the same object, so both fields point at one LinearLayout.
      return new WidgetNextPrayerBinding((LinearLayout) rootView, widgetCountdown, widgetDhikr,
          widgetName, widgetRadio, widgetRoot, widgetTime);
    }
    // The failing id is turned into its resource name so the exception identifies the missing
    // child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
