/*
 * Binds the activity_wallpaper_preview layout: an ImageView for the full preview and two
 * GlassButton controls under a LinearLayout root. Callers inflate through either overload or bind
 * an existing tree, and bind finds the three children before the private constructor stores them.
 * The fields are final and non-null for the binding's lifetime.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.GlassButton;

public final class ActivityWallpaperPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GlassButton btnWallApply;

  @NonNull
  public final GlassButton btnWallSave;

  @NonNull
  public final ImageView wallFull;

  /**
   * Only bind calls this; the two GlassButton parameters are adjacent, so their order must match
   * the call in bind or the two buttons would be swapped without any compile error.
   */
  private ActivityWallpaperPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull GlassButton btnWallApply, @NonNull GlassButton btnWallSave,
      @NonNull ImageView wallFull) {
    this.rootView = rootView;
    this.btnWallApply = btnWallApply;
    this.btnWallSave = btnWallSave;
    this.wallFull = wallFull;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWallpaperPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWallpaperPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not forwarded, so root stays the layout's own LinearLayout rather than the
    // parent that attaching inflation would return.
    View root = inflater.inflate(R.layout.activity_wallpaper_preview, parent, false);
    // With true, parent must be non-null, because addView is called on it here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWallpaperPreviewBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id naming that view.
    int id;
    // Lookups run apply, save, then wall_full; the first absent one is reported, so a layout
    // missing both buttons names btn_wall_apply.
    missingId: {
      id = R.id.btn_wall_apply;
      GlassButton btnWallApply = ViewBindings.findChildViewById(rootView, id);
      if (btnWallApply == null) {
        break missingId;
      }

      id = R.id.btn_wall_save;
      GlassButton btnWallSave = ViewBindings.findChildViewById(rootView, id);
      if (btnWallSave == null) {
        break missingId;
      }

      id = R.id.wall_full;
      ImageView wallFull = ViewBindings.findChildViewById(rootView, id);
      if (wallFull == null) {
        break missingId;
      }

      // The root must be a LinearLayout; the cast runs only after all three children are found.
      return new ActivityWallpaperPreviewBinding((LinearLayout) rootView, btnWallApply, btnWallSave,
          wallFull);
    }
    // The qualified name, ending in id/wall_full for example, tells which required view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
