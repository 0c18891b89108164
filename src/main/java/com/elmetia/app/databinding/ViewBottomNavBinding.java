/*
 * Wraps the view_bottom_nav layout, whose root is itself a BottomNavigationView. bind performs no
 * lookup by id; it only checks for null and casts, so the binding cannot fail for a missing child,
 * only for a null or wrongly typed root.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elmetia.app.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public final class ViewBottomNavBinding implements ViewBinding {
  @NonNull
  private final BottomNavigationView rootView;

  /**
   * This is the same object that getRoot returns, not a separate child view.
   */
  @NonNull
  public final BottomNavigationView bottomNavSub;

  private ViewBottomNavBinding(@NonNull BottomNavigationView rootView,
      @NonNull BottomNavigationView bottomNavSub) {
    this.rootView = rootView;
    this.bottomNavSub = bottomNavSub;
  }

  @Override
  @NonNull
  public BottomNavigationView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBottomNavBinding inflate(@NonNull LayoutInflater inflater) {
    // The navigation view is created detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBottomNavBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A true attachToParent calls addView on parent, so the caller must pass a non-null parent in
    // that case.
    View root = inflater.inflate(R.layout.view_bottom_nav, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBottomNavBinding bind(@NonNull View rootView) {
    // This explicit null check gives a NullPointerException that names the parameter, because the
    // annotation is not checked when the code runs.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root doubles as bottomNavSub. Both constructor arguments are the same view, so changes
    // made through either field affect one and the same navigation bar.
    BottomNavigationView bottomNavSub = (BottomNavigationView) rootView;

    return new ViewBottomNavBinding((BottomNavigationView) rootView, bottomNavSub);
  }
}
