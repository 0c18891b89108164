/*
 * Binds the category screen layout and exposes its root LinearLayout together with a button, a
 * RecyclerView and a MaterialToolbar. inflate builds the tree and hands it to bind, which resolves
 * the three children in a fixed order. If a child is missing, bind fails with the name of the
 * first absent view.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.GlassButton;
import com.google.android.material.appbar.MaterialToolbar;

/**
 * A view binding for the {@code activity_category} layout that provides
 * direct references to views that have IDs.
 */
public final class ActivityCategoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GlassButton btnReadMode;

  @NonNull
  public final RecyclerView itemsList;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityCategoryBinding(@NonNull LinearLayout rootView, @NonNull GlassButton btnReadMode,
      @NonNull RecyclerView itemsList, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnReadMode = btnReadMode;
    this.itemsList = itemsList;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent only supplies its layout parameters. Keeping the returned root
    // unattached means bind works on the layout's own top view, and a true attachToParent then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCategoryBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // The order is btn_read_mode, items_list, toolbar. If items_list is absent, the block exits
    // with id equal to R.id.items_list, and toolbar is never searched.
    missingId: {
      id = R.id.btn_read_mode;
      GlassButton btnReadMode = ViewBindings.findChildViewById(rootView, id);
      if (btnReadMode == null) {
        break missingId;
      }

      id = R.id.items_list;
      RecyclerView itemsList = ViewBindings.findChildViewById(rootView, id);
      if (itemsList == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Construction is reached only after all three lookups succeed, so every field is non-null.
      // The cast matches the LinearLayout that getRoot declares.
      return new ActivityCategoryBinding((LinearLayout) rootView, btnReadMode, itemsList, toolbar);
    }
    // An ID that is not in the resource table makes getResourceName throw
    // Resources.NotFoundException instead of the NullPointerException below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
