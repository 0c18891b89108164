/*
 * Binds the follow screen layout, whose root is a ScrollView holding four GlassButton children.
 * inflate creates the tree and delegates to bind. bind resolves each button once, in a fixed
 * order, and either returns a binding with all four references or throws a NullPointerException
 * that names the first button it could not find.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.GlassButton;

/**
 * A view binding for the {@code activity_follow} layout that provides
 * direct references to views that have IDs.
 */
public final class ActivityFollowBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final GlassButton btnFollowFacebook;

  @NonNull
  public final GlassButton btnFollowYoutube;

  @NonNull
  public final GlassButton btnShareApk;

  @NonNull
  public final GlassButton btnShareApp;

  private ActivityFollowBinding(@NonNull ScrollView rootView,
      @NonNull GlassButton btnFollowFacebook, @NonNull GlassButton btnFollowYoutube,
      @NonNull GlassButton btnShareApk, @NonNull GlassButton btnShareApp) {
    this.rootView = rootView;
    this.btnFollowFacebook = btnFollowFacebook;
    this.btnFollowYoutube = btnFollowYoutube;
    this.btnShareApk = btnShareApk;
    this.btnShareApp = btnShareApp;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFollowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFollowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflated root receives suitable layout parameters. Because
    // attachToRoot is false, the returned view is the layout root, not parent. When attachToParent
    // is true, parent must be non-null for the addView call.
    View root = inflater.inflate(R.layout.activity_follow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFollowBinding bind(@NonNull View rootView) {
    // id keeps the last looked-up view id so a missing view can be reported by name.
    int id;
    // Buttons are searched as facebook, youtube, share_apk, share_app. If only btn_share_apk were
    // missing, the first two lookups succeed, the third breaks out, and id names btn_share_apk.
    missingId: {
      id = R.id.btn_follow_facebook;
      GlassButton btnFollowFacebook = ViewBindings.findChildViewById(rootView, id);
      if (btnFollowFacebook == null) {
        break missingId;
      }

      id = R.id.btn_follow_youtube;
      GlassButton btnFollowYoutube = ViewBindings.findChildViewById(rootView, id);
      if (btnFollowYoutube == null) {
        break missingId;
      }

      id = R.id.btn_share_apk;
      GlassButton btnShareApk = ViewBindings.findChildViewById(rootView, id);
      if (btnShareApk == null) {
        break missingId;
      }

      id = R.id.btn_share_app;
      GlassButton btnShareApp = ViewBindings.findChildViewById(rootView, id);
      if (btnShareApp == null) {
        break missingId;
      }

      // The root must really be a ScrollView, or this cast throws a ClassCastException even though
      // every button was found.
      return new ActivityFollowBinding((ScrollView) rootView, btnFollowFacebook, btnFollowYoutube,
          btnShareApk, btnShareApp);
    }
    // Only one missing view is ever reported, because the block stops at the first failure. Later
    // views could also be absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
