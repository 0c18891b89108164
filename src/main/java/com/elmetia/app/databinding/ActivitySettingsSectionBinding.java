/*
 * Binds the activity_settings_section layout: a root LinearLayout holding a toolbar and a
 * FrameLayout container. Either inflate overload or a direct bind call produces the object, and
 * bind checks both children before building it. The fields are final and set only through the
 * private constructor.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivitySettingsSectionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout sectionContainer;

  @NonNull
  public final MaterialToolbar sectionToolbar;

  private ActivitySettingsSectionBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout sectionContainer, @NonNull MaterialToolbar sectionToolbar) {
    this.rootView = rootView;
    this.sectionContainer = sectionContainer;
    this.sectionToolbar = sectionToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the returned root is this layout's LinearLayout; attaching
    // happens only by the explicit addView below, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_settings_section, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsSectionBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id naming that view.
    int id;
    // section_container is checked before section_toolbar, so when both are missing the error
    // names section_container.
    missingId: {
      id = R.id.section_container;
      FrameLayout sectionContainer = ViewBindings.findChildViewById(rootView, id);
      if (sectionContainer == null) {
        break missingId;
      }

      id = R.id.section_toolbar;
      MaterialToolbar sectionToolbar = ViewBindings.findChildViewById(rootView, id);
      if (sectionToolbar == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException after both lookups
      // succeed.
      return new ActivitySettingsSectionBinding((LinearLayout) rootView, sectionContainer,
          sectionToolbar);
    }
    // The qualified name, ending in id/section_toolbar for example, identifies which child the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
