/*
 * Binds the item_wallpaper layout: a ConstraintLayout root that holds a card and a thumbnail
 * image. inflate builds the view tree and passes the root to bind. bind looks up the card first
 * and then the thumbnail, and it throws a NullPointerException naming the first id it does not
 * find. The root, the card and the image are stored separately, so a caller can style the card and
 * load the image independently.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemWallpaperBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * This card is a child found by id, unlike the root, which is the ConstraintLayout returned by
   * getRoot.
   */
  @NonNull
  public final MaterialCardView wallCard;

  @NonNull
  public final ImageView wallThumb;

  private ItemWallpaperBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView wallCard, @NonNull ImageView wallThumb) {
    this.rootView = rootView;
    this.wallCard = wallCard;
    this.wallThumb = wallThumb;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemWallpaperBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the wallpaper item is not attached and receives no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemWallpaperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand after inflation, so a true flag with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.item_wallpaper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemWallpaperBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each lookup, so after a break it holds the id of the missing view. If
    // wall_card is absent, wall_thumb is never searched and the message names wall_card.
    missingId: {
      id = R.id.wall_card;
      MaterialCardView wallCard = ViewBindings.findChildViewById(rootView, id);
      if (wallCard == null) {
        break missingId;
      }

      id = R.id.wall_thumb;
      ImageView wallThumb = ViewBindings.findChildViewById(rootView, id);
      if (wallThumb == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout, and both children must already have
      // been found.
      return new ItemWallpaperBinding((ConstraintLayout) rootView, wallCard, wallThumb);
    }
    // Converting the id to its resource name makes the exception identify the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
