/*
 * Binds the fragment_favorites layout: inflate builds the tree and calls bind, which requires the
 * empty_fav text and the fav_list RecyclerView under a LinearLayout root before building the
 * instance through the private constructor.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;

public final class FragmentFavoritesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyFav;

  @NonNull
  public final RecyclerView favList;

  private FragmentFavoritesBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyFav,
      @NonNull RecyclerView favList) {
    this.rootView = rootView;
    this.emptyFav = emptyFav;
    this.favList = favList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFavoritesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout params come only from what the layout itself declares, and
    // the root stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFavoritesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_favorites, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFavoritesBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.empty_fav;
      TextView emptyFav = ViewBindings.findChildViewById(rootView, id);
      if (emptyFav == null) {
        break missingId;
      }

      id = R.id.fav_list;
      // Lookup order decides the error: if both views were missing, only empty_fav, which is
      // checked first, is named.
      RecyclerView favList = ViewBindings.findChildViewById(rootView, id);
      if (favList == null) {
        break missingId;
      }

      return new FragmentFavoritesBinding((LinearLayout) rootView, emptyFav, favList);
    }
    // getResourceName turns the int id into its package-qualified name, so the message names the
    // resource, such as <package>:id/fav_list, rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
