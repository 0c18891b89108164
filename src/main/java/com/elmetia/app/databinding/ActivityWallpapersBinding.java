/*
 * Maps the activity_wallpapers layout onto typed fields so callers never look views up themselves.
 * Either inflate overload builds the view tree and hands it to bind, which can also be used on a
 * tree that already exists. bind fetches the four required children by id, stops at the first one
 * that is absent, and otherwise passes them with the LinearLayout root to the private constructor.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.elmetia.app.R;
import com.google.android.material.chip.ChipGroup;

public final class ActivityWallpapersBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ChipGroup wallCats;

  @NonNull
  public final HorizontalScrollView wallCatsScroll;

  @NonNull
  public final TextView wallEmpty;

  @NonNull
  public final ViewPager2 wallPager;

  private ActivityWallpapersBinding(@NonNull LinearLayout rootView, @NonNull ChipGroup wallCats,
      @NonNull HorizontalScrollView wallCatsScroll, @NonNull TextView wallEmpty,
      @NonNull ViewPager2 wallPager) {
    this.rootView = rootView;
    this.wallCats = wallCats;
    this.wallCatsScroll = wallCatsScroll;
    this.wallEmpty = wallEmpty;
    this.wallPager = wallPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWallpapersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWallpapersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent while still passing false lets the inflater build the root's layout params for
    // that parent type without attaching it. Attaching is done by hand below, so attachToParent
    // true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_wallpapers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWallpapersBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.wall_cats;
      ChipGroup wallCats = ViewBindings.findChildViewById(rootView, id);
      if (wallCats == null) {
        break missingId;
      }

      id = R.id.wall_cats_scroll;
      HorizontalScrollView wallCatsScroll = ViewBindings.findChildViewById(rootView, id);
      if (wallCatsScroll == null) {
        break missingId;
      }

      id = R.id.wall_empty;
      TextView wallEmpty = ViewBindings.findChildViewById(rootView, id);
      if (wallEmpty == null) {
        break missingId;
      }

      id = R.id.wall_pager;
      ViewPager2 wallPager = ViewBindings.findChildViewById(rootView, id);
      if (wallPager == null) {
        break missingId;
      }

      // The cast expects the layout's top view to be a LinearLayout; any other root type fails
      // here with ClassCastException.
      return new ActivityWallpapersBinding((LinearLayout) rootView, wallCats, wallCatsScroll,
          wallEmpty, wallPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
