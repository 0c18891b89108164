/*
 * Binds the item detail layout and exposes sixteen required views under a LinearLayout root: six
 * action buttons, a counter group with its progress text and two buttons, five detail text views,
 * and a toolbar. inflate builds the tree from the layout and calls bind. bind looks each view up
 * once, in a fixed order, and constructs the binding only when all of them exist. Otherwise it
 * throws a NullPointerException carrying the resource name of the first missing ID. Callers then
 * use the public fields directly, with no further lookups.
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
import com.elmetia.app.ui.GlassButton;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * A view binding for the {@code activity_item_detail} layout that provides
 * direct references to views that have IDs.
 */
public final class ActivityItemDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GlassButton btnCopy;

  @NonNull
  public final GlassButton btnFavorite;

  @NonNull
  public final GlassButton btnSaveGallery;

  @NonNull
  public final GlassButton btnShareCard;

  @NonNull
  public final GlassButton btnShareProfile;

  @NonNull
  public final GlassButton btnShareText;

  @NonNull
  public final TextView counterProgress;

  @NonNull
  public final GlassButton counterReset;

  @NonNull
  public final LinearLayout counterSection;

  @NonNull
  public final GlassButton counterTap;

  @NonNull
  public final TextView detailCount;

  @NonNull
  public final TextView detailNote;

  @NonNull
  public final TextView detailRef;

  @NonNull
  public final TextView detailTaawwudh;

  @NonNull
  public final TextView detailText;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * The constructor is private, so the only way to get an instance is through bind, after every
   * reference has been checked. It copies the arguments into final fields without further checks.
   */
  private ActivityItemDetailBinding(@NonNull LinearLayout rootView, @NonNull GlassButton btnCopy,
      @NonNull GlassButton btnFavorite, @NonNull GlassButton btnSaveGallery,
      @NonNull GlassButton btnShareCard, @NonNull GlassButton btnShareProfile,
      @NonNull GlassButton btnShareText, @NonNull TextView counterProgress,
      @NonNull GlassButton counterReset, @NonNull LinearLayout counterSection,
      @NonNull GlassButton counterTap, @NonNull TextView detailCount, @NonNull TextView detailNote,
      @NonNull TextView detailRef, @NonNull TextView detailTaawwudh, @NonNull TextView detailText,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnCopy = btnCopy;
    this.btnFavorite = btnFavorite;
    this.btnSaveGallery = btnSaveGallery;
    this.btnShareCard = btnShareCard;
    this.btnShareProfile = btnShareProfile;
    this.btnShareText = btnShareText;
    this.counterProgress = counterProgress;
    this.counterReset = counterReset;
    this.counterSection = counterSection;
    this.counterTap = counterTap;
    this.detailCount = detailCount;
    this.detailNote = detailNote;
    this.detailRef = detailRef;
    this.detailTaawwudh = detailTaawwudh;
    this.detailText = detailText;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityItemDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityItemDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only lends its layout parameters here. The call returns the layout's own root rather
    // than parent, which is the view bind casts and searches. Attaching afterwards needs a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_item_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityItemDetailBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // There are sixteen sequential lookups, and the first null leaves the block with id holding
    // that view's ID. For example, if counter_tap is missing, the nine earlier lookups succeed,
    // the loop breaks at the tenth, and the message names counter_tap. Views after it are never
    // searched.
    missingId: {
      id = R.id.btn_copy;
      GlassButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btn_favorite;
      GlassButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btn_save_gallery;
      GlassButton btnSaveGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveGallery == null) {
        break missingId;
      }

      id = R.id.btn_share_card;
      GlassButton btnShareCard = ViewBindings.findChildViewById(rootView, id);
      if (btnShareCard == null) {
        break missingId;
      }

      id = R.id.btn_share_profile;
      GlassButton btnShareProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnShareProfile == null) {
        break missingId;
      }

      id = R.id.btn_share_text;
      GlassButton btnShareText = ViewBindings.findChildViewById(rootView, id);
      if (btnShareText == null) {
        break missingId;
      }

      id = R.id.counter_progress;
      TextView counterProgress = ViewBindings.findChildViewById(rootView, id);
      if (counterProgress == null) {
        break missingId;
      }

      id = R.id.counter_reset;
      GlassButton counterReset = ViewBindings.findChildViewById(rootView, id);
      if (counterReset == null) {
        break missingId;
      }

      // counterSection is typed as a LinearLayout, so the view with this ID must be a
      // LinearLayout. A view of another class would fail on assignment rather than be reported as
      // missing.
      id = R.id.counter_section;
      LinearLayout counterSection = ViewBindings.findChildViewById(rootView, id);
      if (counterSection == null) {
        break missingId;
      }

      id = R.id.counter_tap;
      GlassButton counterTap = ViewBindings.findChildViewById(rootView, id);
      if (counterTap == null) {
        break missingId;
      }

      id = R.id.detail_count;
      TextView detailCount = ViewBindings.findChildViewById(rootView, id);
      if (detailCount == null) {
        break missingId;
      }

      id = R.id.detail_note;
      TextView detailNote = ViewBindings.findChildViewById(rootView, id);
      if (detailNote == null) {
        break missingId;
      }

      id = R.id.detail_ref;
      TextView detailRef = ViewBindings.findChildViewById(rootView, id);
      if (detailRef == null) {
        break missingId;
      }

      id = R.id.detail_taawwudh;
      TextView detailTaawwudh = ViewBindings.findChildViewById(rootView, id);
      if (detailTaawwudh == null) {
        break missingId;
      }

      id = R.id.detail_text;
      TextView detailText = ViewBindings.findChildViewById(rootView, id);
      if (detailText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Execution reaches this point only when all sixteen lookups returned views, so every field
      // is non-null. The root must be a LinearLayout for the cast to succeed.
      return new ActivityItemDetailBinding((LinearLayout) rootView, btnCopy, btnFavorite,
          btnSaveGallery, btnShareCard, btnShareProfile, btnShareText, counterProgress, counterReset,
          counterSection, counterTap, detailCount, detailNote, detailRef, detailTaawwudh, detailText,
          toolbar);
    }
    // getResourceName converts the stored numeric ID into a readable name such as
    // package:id/detail_note. An unknown ID makes it throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
