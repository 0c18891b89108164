/*
 * Holds direct references to the item_category layout's root card, its image and its three text
 * views, so callers can fill a row without looking up views again. Both inflate methods create the
 * layout and then hand its root to bind. bind finds every required child by id and builds the
 * instance through the private constructor. The fields are final and set once, so an instance
 * always points at the one view tree it was bound to.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemCategoryBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView catArt;

  @NonNull
  public final TextView catCount;

  @NonNull
  public final TextView catDesc;

  @NonNull
  public final TextView catTitle;

  private ItemCategoryBinding(@NonNull MaterialCardView rootView, @NonNull ImageView catArt,
      @NonNull TextView catCount, @NonNull TextView catDesc, @NonNull TextView catTitle) {
    this.rootView = rootView;
    this.catArt = catArt;
    this.catCount = catCount;
    this.catDesc = catDesc;
    this.catTitle = catTitle;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root gets no layout params from a container and is never
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; the parent only supplies layout params. When
    // attachToParent is true, parent must not be null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.item_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before the lookup. When a lookup returns null, the break leaves the
    // block with id still holding that view's id, which the code below turns into the error
    // message. The checks run in the order art, count, desc, title, so only the first missing view
    // is reported.
    missingId: {
      id = R.id.cat_art;
      ImageView catArt = ViewBindings.findChildViewById(rootView, id);
      if (catArt == null) {
        break missingId;
      }

      id = R.id.cat_count;
      TextView catCount = ViewBindings.findChildViewById(rootView, id);
      if (catCount == null) {
        break missingId;
      }

      id = R.id.cat_desc;
      TextView catDesc = ViewBindings.findChildViewById(rootView, id);
      if (catDesc == null) {
        break missingId;
      }

      id = R.id.cat_title;
      TextView catTitle = ViewBindings.findChildViewById(rootView, id);
      if (catTitle == null) {
        break missingId;
      }

      // The cast expects the layout's root to be a MaterialCardView; any other root type throws
      // ClassCastException here.
      return new ItemCategoryBinding((MaterialCardView) rootView, catArt, catCount, catDesc,
          catTitle);
    }
    // getResourceName gives the full "package:type/entry" name, so the message names the missing
    // view rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
