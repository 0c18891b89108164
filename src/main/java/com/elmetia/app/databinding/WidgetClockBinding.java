/*
 * Binds the widget_clock layout: a LinearLayout root with text views for time, am/pm, date and the
 * next item. bind looks up the four text views by id and exposes the root twice, as rootView and
 * as wcRoot. inflate creates the layout and delegates to bind, which throws on the first text view
 * it cannot find. The fields are final, so the binding stays tied to one view tree.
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

public final class WidgetClockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wcAmpm;

  @NonNull
  public final TextView wcDate;

  @NonNull
  public final TextView wcNext;

  /**
   * This refers to the same LinearLayout as rootView, so either name reaches the root.
   */
  @NonNull
  public final LinearLayout wcRoot;

  @NonNull
  public final TextView wcTime;

  private WidgetClockBinding(@NonNull LinearLayout rootView, @NonNull TextView wcAmpm,
      @NonNull TextView wcDate, @NonNull TextView wcNext, @NonNull LinearLayout wcRoot,
      @NonNull TextView wcTime) {
    this.rootView = rootView;
    this.wcAmpm = wcAmpm;
    this.wcDate = wcDate;
    this.wcNext = wcNext;
    this.wcRoot = wcRoot;
    this.wcTime = wcTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetClockBinding inflate(@NonNull LayoutInflater inflater) {
    // The clock layout is created without a parent, so it is detached and receives no container
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetClockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true flag needs a non-null parent, since attaching is a direct addView call.
    View root = inflater.inflate(R.layout.widget_clock, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetClockBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookup order is ampm, date, next, then time. Each one records its id before the search,
    // so a break leaves the id of the first absent view for the message below.
    missingId: {
      id = R.id.wc_ampm;
      TextView wcAmpm = ViewBindings.findChildViewById(rootView, id);
      if (wcAmpm == null) {
        break missingId;
      }

      id = R.id.wc_date;
      TextView wcDate = ViewBindings.findChildViewById(rootView, id);
      if (wcDate == null) {
        break missingId;
      }

      id = R.id.wc_next;
      TextView wcNext = ViewBindings.findChildViewById(rootView, id);
      if (wcNext == null) {
        break missingId;
      }

      // wcRoot is taken from the root itself, not looked up by id, so it cannot trigger a break
      // and id keeps the value from the previous step. The cast fails with ClassCastException if
      // the root is not a LinearLayout.
      LinearLayout wcRoot = (LinearLayout) rootView;

      id = R.id.wc_time;
      TextView wcTime = ViewBindings.findChildViewById(rootView, id);
      if (wcTime == null) {
        break missingId;
      }

      // The same root object is passed twice: once as rootView and once as wcRoot.
      return new WidgetClockBinding((LinearLayout) rootView, wcAmpm, wcDate, wcNext, wcRoot, wcTime);
    }
    // Only reached after a break; the resource name of id tells which text view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
