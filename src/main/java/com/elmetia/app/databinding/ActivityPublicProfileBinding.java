/*
 * Holds typed references to the views of the activity_public_profile layout, so callers can reach
 * them without repeated lookups. Callers either inflate the layout through one of the inflate
 * overloads or pass an already inflated tree to bind. Both paths end in bind, which looks up each
 * of the thirteen required children by id and only then builds the object. The private constructor
 * stores every reference once, so the fields never change afterwards and none is null. If the
 * layout lacks any required id, bind throws instead of returning a partial binding.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.GlassButton;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;

public final class ActivityPublicProfileBinding implements ViewBinding {
  /**
   * The layout's top view is kept private and reached only through getRoot, which meets the
   * ViewBinding contract.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView ppCountry;

  @NonNull
  public final TextView ppDua;

  @NonNull
  public final MaterialCardView ppDuaCard;

  @NonNull
  public final TextView ppGender;

  @NonNull
  public final TextView ppJoined;

  @NonNull
  public final GlassButton ppMessage;

  @NonNull
  public final TextView ppName;

  @NonNull
  public final TextView ppPoints;

  @NonNull
  public final TextView ppRank;

  @NonNull
  public final TextView ppReport;

  @NonNull
  public final ScrollView ppScroll;

  @NonNull
  public final TextView ppStreak;

  @NonNull
  public final MaterialToolbar profileToolbar;

  /**
   * Private, so bind is the only way to create an instance, and every argument has already passed
   * its null check there.
   */
  private ActivityPublicProfileBinding(@NonNull LinearLayout rootView, @NonNull TextView ppCountry,
      @NonNull TextView ppDua, @NonNull MaterialCardView ppDuaCard, @NonNull TextView ppGender,
      @NonNull TextView ppJoined, @NonNull GlassButton ppMessage, @NonNull TextView ppName,
      @NonNull TextView ppPoints, @NonNull TextView ppRank, @NonNull TextView ppReport,
      @NonNull ScrollView ppScroll, @NonNull TextView ppStreak,
      @NonNull MaterialToolbar profileToolbar) {
    this.rootView = rootView;
    this.ppCountry = ppCountry;
    this.ppDua = ppDua;
    this.ppDuaCard = ppDuaCard;
    this.ppGender = ppGender;
    this.ppJoined = ppJoined;
    this.ppMessage = ppMessage;
    this.ppName = ppName;
    this.ppPoints = ppPoints;
    this.ppRank = ppRank;
    this.ppReport = ppReport;
    this.ppScroll = ppScroll;
    this.ppStreak = ppStreak;
    this.profileToolbar = profileToolbar;
  }

  /**
   * Narrows the ViewBinding return type to LinearLayout, which bind guarantees by casting the root
   * before construction.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the root gets no layout params from a container and is left
   * unattached.
   */
  @NonNull
  public static ActivityPublicProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPublicProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, so the parent only supplies layout params.
    // Attaching is done by hand below, which keeps root as the layout's own top view rather than
    // the parent that LayoutInflater returns when it attaches.
    View root = inflater.inflate(R.layout.activity_public_profile, parent, false);
    // With attachToParent true the caller must pass a non-null parent; with false, parent may be
    // null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPublicProfileBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id naming that view.
    int id;
    // Lookups run in field order, so if both pp_country and pp_name are absent, the error names
    // pp_country.
    missingId: {
      id = R.id.pp_country;
      // The result is assigned to a typed local, so a view with this id but of another class fails
      // with ClassCastException rather than the missing-view error.
      TextView ppCountry = ViewBindings.findChildViewById(rootView, id);
      if (ppCountry == null) {
        break missingId;
      }

      id = R.id.pp_dua;
      TextView ppDua = ViewBindings.findChildViewById(rootView, id);
      if (ppDua == null) {
        break missingId;
      }

      id = R.id.pp_dua_card;
      MaterialCardView ppDuaCard = ViewBindings.findChildViewById(rootView, id);
      if (ppDuaCard == null) {
        break missingId;
      }

      id = R.id.pp_gender;
      TextView ppGender = ViewBindings.findChildViewById(rootView, id);
      if (ppGender == null) {
        break missingId;
      }

      id = R.id.pp_joined;
      TextView ppJoined = ViewBindings.findChildViewById(rootView, id);
      if (ppJoined == null) {
        break missingId;
      }

      id = R.id.pp_message;
      GlassButton ppMessage = ViewBindings.findChildViewById(rootView, id);
      if (ppMessage == null) {
        break missingId;
      }

      id = R.id.pp_name;
      TextView ppName = ViewBindings.findChildViewById(rootView, id);
      if (ppName == null) {
        break missingId;
      }

      id = R.id.pp_points;
      TextView ppPoints = ViewBindings.findChildViewById(rootView, id);
      if (ppPoints == null) {
        break missingId;
      }

      id = R.id.pp_rank;
      TextView ppRank = ViewBindings.findChildViewById(rootView, id);
      if (ppRank == null) {
        break missingId;
      }

      id = R.id.pp_report;
      TextView ppReport = ViewBindings.findChildViewById(rootView, id);
      if (ppReport == null) {
        break missingId;
      }

      id = R.id.pp_scroll;
      ScrollView ppScroll = ViewBindings.findChildViewById(rootView, id);
      if (ppScroll == null) {
        break missingId;
      }

      id = R.id.pp_streak;
      TextView ppStreak = ViewBindings.findChildViewById(rootView, id);
      if (ppStreak == null) {
        break missingId;
      }

      id = R.id.profile_toolbar;
      MaterialToolbar profileToolbar = ViewBindings.findChildViewById(rootView, id);
      if (profileToolbar == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a LinearLayout; it runs only after all thirteen
      // lookups succeed.
      return new ActivityPublicProfileBinding((LinearLayout) rootView, ppCountry, ppDua, ppDuaCard,
          ppGender, ppJoined, ppMessage, ppName, ppPoints, ppRank, ppReport, ppScroll, ppStreak,
          profileToolbar);
    }
    // getResourceName returns the qualified package:type/entry name, so a missing pp_rank is
    // reported with an id/pp_rank suffix.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view fails here, at bind time, rather than later when a field is first used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
