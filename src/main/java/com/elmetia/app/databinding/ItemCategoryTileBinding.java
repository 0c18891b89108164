/*
 * Binds the item_category_tile layout: a card root with one image and three text views, under the
 * same field names that the list-row card uses. The inflate methods create the layout and pass its
 * root to bind. bind checks each required child in a fixed order and either builds the binding or
 * throws on the first view it cannot find. Because the fields are final, the binding stays tied to
 * the view tree it was made from.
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

public final class ItemCategoryTileBinding implements ViewBinding {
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

  private ItemCategoryTileBinding(@NonNull MaterialCardView rootView, @NonNull ImageView catArt,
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
  public static ItemCategoryTileBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and false, the inflated tile has no parent layout params and stays
    // detached until a caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never handed to the inflater. The view is added by hand below, which needs
    // a non-null parent whenever the flag is true.
    View root = inflater.inflate(R.layout.item_category_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryTileBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten just before each lookup. A null result jumps past the return, so after the
    // block id names exactly the view that failed. For example, if cat_count is missing, the art
    // lookup succeeds, id becomes the cat_count id, and the desc and title lookups never run.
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

      // The root is cast to MaterialCardView. A layout whose root is another view type fails here
      // with ClassCastException, not with the missing-view error.
      return new ItemCategoryTileBinding((MaterialCardView) rootView, catArt, catCount, catDesc,
          catTitle);
    }
    // The resource name of the failing id goes into the exception message, which reads more easily
    // than the integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
