/*
 * Binds the item_prayer_row layout, a LinearLayout holding a bell image and two text views for a
 * prayer's name and time. inflate builds the layout and delegates to bind, while bind can also
 * wrap a row that was inflated elsewhere. bind looks up bell, name and time in that order and
 * stops at the first one that is absent, reporting its resource name. The final fields fix the
 * binding to a single row view.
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

/**
 * getRoot returns the LinearLayout itself, which is what a caller attaches to a list or parent
 * container.
 */
public final class ItemPrayerRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView prayerBell;

  @NonNull
  public final TextView prayerName;

  @NonNull
  public final TextView prayerTime;

  private ItemPrayerRowBinding(@NonNull LinearLayout rootView, @NonNull ImageView prayerBell,
      @NonNull TextView prayerName, @NonNull TextView prayerTime) {
    this.rootView = rootView;
    this.prayerBell = prayerBell;
    this.prayerName = prayerName;
    this.prayerTime = prayerTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPrayerRowBinding inflate(@NonNull LayoutInflater inflater) {
    // The row is created without a parent, so width and height params declared on the root are not
    // applied by a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPrayerRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. Attaching is done with addView, so a true flag
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.item_prayer_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPrayerRowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the current lookup. If, for example, prayer_name is missing, id holds the
    // prayer_name id when the block exits, and prayer_time is never searched.
    missingId: {
      id = R.id.prayer_bell;
      ImageView prayerBell = ViewBindings.findChildViewById(rootView, id);
      if (prayerBell == null) {
        break missingId;
      }

      id = R.id.prayer_name;
      TextView prayerName = ViewBindings.findChildViewById(rootView, id);
      if (prayerName == null) {
        break missingId;
      }

      id = R.id.prayer_time;
      TextView prayerTime = ViewBindings.findChildViewById(rootView, id);
      if (prayerTime == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new ItemPrayerRowBinding((LinearLayout) rootView, prayerBell, prayerName, prayerTime);
    }
    // The failing id is turned into its resource name so the exception says which view was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
