/*
 * Builds a typed holder for the views of the activity_main layout, which has a navigation bar, a
 * fragment container, an avatar button and a mini player with previous, next and stop buttons. The
 * inflate overloads create the layout and pass its root to bind. bind looks up every required
 * child by id and either returns a filled holder or throws if any view is absent. All fields are
 * final and set once in the private constructor, so a holder always refers to the one view tree it
 * was bound from.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.GlassButton;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Implements ViewBinding so callers can treat this like any other binding and get the tree's root
 * from getRoot.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and typed as LinearLayout because bind casts the passed root to that type;
   * callers reach it only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is a direct reference to a descendant of rootView, found by id during bind
   * and never reassigned.
   */
  @NonNull
  public final FrameLayout avatarFab;

  @NonNull
  public final FrameLayout avatarFabClose;

  @NonNull
  public final TextView avatarFabLetter;

  @NonNull
  public final ImageView avatarFabPhoto;

  @NonNull
  public final BottomNavigationView bottomNav;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final LinearLayout miniPlayer;

  @NonNull
  public final GlassButton miniPlayerNext;

  @NonNull
  public final GlassButton miniPlayerPrev;

  @NonNull
  public final GlassButton miniPlayerStop;

  @NonNull
  public final TextView miniPlayerText;

  /**
   * Private, so bind is the only way to create an instance, which guarantees no field is null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout avatarFab,
      @NonNull FrameLayout avatarFabClose, @NonNull TextView avatarFabLetter,
      @NonNull ImageView avatarFabPhoto, @NonNull BottomNavigationView bottomNav,
      @NonNull FrameLayout fragmentContainer, @NonNull LinearLayout miniPlayer,
      @NonNull GlassButton miniPlayerNext, @NonNull GlassButton miniPlayerPrev,
      @NonNull GlassButton miniPlayerStop, @NonNull TextView miniPlayerText) {
    this.rootView = rootView;
    this.avatarFab = avatarFab;
    this.avatarFabClose = avatarFabClose;
    this.avatarFabLetter = avatarFabLetter;
    this.avatarFabPhoto = avatarFabPhoto;
    this.bottomNav = bottomNav;
    this.fragmentContainer = fragmentContainer;
    this.miniPlayer = miniPlayer;
    this.miniPlayerNext = miniPlayerNext;
    this.miniPlayerPrev = miniPlayerPrev;
    this.miniPlayerStop = miniPlayerStop;
    this.miniPlayerText = miniPlayerText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached with no parent, leaving the caller to place the returned root, for example
    // with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachToRoot, so inflate returns the layout's own root rather than
    // the parent. When attaching is wanted it is done by hand just below, and parent must then be
    // non-null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Adding after inflation still lets parent supply layout params to the inflated root.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // A labeled block, where any break skips the return and falls through to the error path.
    // Lookups run in a fixed order and stop at the first missing view. For example, if avatar_fab
    // is found but avatar_fab_close is not, id still holds R.id.avatar_fab_close when the break
    // happens.
    missingId: {
      id = R.id.avatar_fab;
      FrameLayout avatarFab = ViewBindings.findChildViewById(rootView, id);
      if (avatarFab == null) {
        break missingId;
      }

      id = R.id.avatar_fab_close;
      FrameLayout avatarFabClose = ViewBindings.findChildViewById(rootView, id);
      if (avatarFabClose == null) {
        break missingId;
      }

      id = R.id.avatar_fab_letter;
      TextView avatarFabLetter = ViewBindings.findChildViewById(rootView, id);
      if (avatarFabLetter == null) {
        break missingId;
      }

      id = R.id.avatar_fab_photo;
      ImageView avatarFabPhoto = ViewBindings.findChildViewById(rootView, id);
      if (avatarFabPhoto == null) {
        break missingId;
      }

      id = R.id.bottom_nav;
      BottomNavigationView bottomNav = ViewBindings.findChildViewById(rootView, id);
      if (bottomNav == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.mini_player;
      LinearLayout miniPlayer = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayer == null) {
        break missingId;
      }

      id = R.id.mini_player_next;
      GlassButton miniPlayerNext = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerNext == null) {
        break missingId;
      }

      id = R.id.mini_player_prev;
      GlassButton miniPlayerPrev = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerPrev == null) {
        break missingId;
      }

      id = R.id.mini_player_stop;
      GlassButton miniPlayerStop = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerStop == null) {
        break missingId;
      }

      id = R.id.mini_player_text;
      TextView miniPlayerText = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayerText == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded; the cast fails with ClassCastException if
      // the given root is not a LinearLayout.
      return new ActivityMainBinding((LinearLayout) rootView, avatarFab, avatarFabClose,
          avatarFabLetter, avatarFabPhoto, bottomNav, fragmentContainer, miniPlayer,
          miniPlayerNext, miniPlayerPrev, miniPlayerStop, miniPlayerText);
    }
    // Turns the numeric id of the first missing view into its resource name for a readable error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
