/*
 * Binds the fragment_radio layout, whose FrameLayout root holds eleven required views: five
 * GlassButtons and one MaterialButton, a LinearLayout, three TextViews and a Slider. inflate
 * produces the tree and always ends in bind, which looks each view up by id in a fixed order and
 * builds the instance only once all eleven are found. The first absent id stops the lookups and is
 * reported in a NullPointerException, so no partly filled binding is ever returned.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.GlassButton;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;

public final class FragmentRadioBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final GlassButton btnSleep15;

  @NonNull
  public final GlassButton btnSleep30;

  @NonNull
  public final GlassButton btnSleep45;

  @NonNull
  public final GlassButton btnSleep60;

  @NonNull
  public final GlassButton btnSleepCancel;

  @NonNull
  public final MaterialButton btnSleepCustom;

  @NonNull
  public final LinearLayout stationList;

  @NonNull
  public final TextView txtRadioStatus;

  @NonNull
  public final TextView txtSleepCountdown;

  @NonNull
  public final TextView txtSleepTitle;

  @NonNull
  public final Slider volRadio;

  private FragmentRadioBinding(@NonNull FrameLayout rootView, @NonNull GlassButton btnSleep15,
      @NonNull GlassButton btnSleep30, @NonNull GlassButton btnSleep45,
      @NonNull GlassButton btnSleep60, @NonNull GlassButton btnSleepCancel,
      @NonNull MaterialButton btnSleepCustom, @NonNull LinearLayout stationList,
      @NonNull TextView txtRadioStatus, @NonNull TextView txtSleepCountdown,
      @NonNull TextView txtSleepTitle, @NonNull Slider volRadio) {
    this.rootView = rootView;
    this.btnSleep15 = btnSleep15;
    this.btnSleep30 = btnSleep30;
    this.btnSleep45 = btnSleep45;
    this.btnSleep60 = btnSleep60;
    this.btnSleepCancel = btnSleepCancel;
    this.btnSleepCustom = btnSleepCustom;
    this.stationList = stationList;
    this.txtRadioStatus = txtRadioStatus;
    this.txtSleepCountdown = txtSleepCountdown;
    this.txtSleepTitle = txtSleepTitle;
    this.volRadio = volRadio;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRadioBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached tree: parent is null and attachToParent is false, so the call below
    // never touches parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRadioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When given, the parent only informs the root's layout params here. If attachToParent is
    // true, the root is added with addView afterwards, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_radio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRadioBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btn_sleep_15;
      GlassButton btnSleep15 = ViewBindings.findChildViewById(rootView, id);
      if (btnSleep15 == null) {
        break missingId;
      }

      id = R.id.btn_sleep_30;
      GlassButton btnSleep30 = ViewBindings.findChildViewById(rootView, id);
      if (btnSleep30 == null) {
        break missingId;
      }

      id = R.id.btn_sleep_45;
      GlassButton btnSleep45 = ViewBindings.findChildViewById(rootView, id);
      if (btnSleep45 == null) {
        break missingId;
      }

      id = R.id.btn_sleep_60;
      GlassButton btnSleep60 = ViewBindings.findChildViewById(rootView, id);
      if (btnSleep60 == null) {
        break missingId;
      }

      id = R.id.btn_sleep_cancel;
      GlassButton btnSleepCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnSleepCancel == null) {
        break missingId;
      }

      id = R.id.btn_sleep_custom;
      // The local's declared type fixes the type findChildViewById returns. A view under
      // btn_sleep_custom that is not a MaterialButton fails the cast on this assignment instead of
      // reaching the null check.
      MaterialButton btnSleepCustom = ViewBindings.findChildViewById(rootView, id);
      if (btnSleepCustom == null) {
        break missingId;
      }

      id = R.id.station_list;
      LinearLayout stationList = ViewBindings.findChildViewById(rootView, id);
      if (stationList == null) {
        break missingId;
      }

      id = R.id.txt_radio_status;
      TextView txtRadioStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtRadioStatus == null) {
        break missingId;
      }

      id = R.id.txt_sleep_countdown;
      TextView txtSleepCountdown = ViewBindings.findChildViewById(rootView, id);
      if (txtSleepCountdown == null) {
        break missingId;
      }

      id = R.id.txt_sleep_title;
      TextView txtSleepTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSleepTitle == null) {
        break missingId;
      }

      id = R.id.vol_radio;
      Slider volRadio = ViewBindings.findChildViewById(rootView, id);
      if (volRadio == null) {
        break missingId;
      }

      // Casting the root to FrameLayout assumes that is the layout's top-level type; otherwise
      // ClassCastException is thrown here, after all eleven lookups passed.
      return new FragmentRadioBinding((FrameLayout) rootView, btnSleep15, btnSleep30, btnSleep45,
          btnSleep60, btnSleepCancel, btnSleepCustom, stationList, txtRadioStatus,
          txtSleepCountdown, txtSleepTitle, volRadio);
    }
    // Reached only through a break, so id holds the first missing view. For example, with
    // btn_sleep_45 absent, the 15 and 30 lookups pass, id is set to R.id.btn_sleep_45, and the
    // message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
