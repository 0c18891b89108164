/*
 * Gives typed access to the item_dikr card: a badge, a reference line, a share button, a taawwudh
 * line and the main text. A caller gets an instance either from inflate, which builds the layout
 * and then calls bind, or from bind on a view it already has. bind needs all five children to be
 * present and fails with a NullPointerException that names the first one it cannot find. All
 * fields are final and never null once construction succeeds.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Only the static factories can create an instance, because the constructor is private; each one
 * ends in bind, so the missing-view check always runs.
 */
public final class ItemDikrBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView dikrBadge;

  @NonNull
  public final TextView dikrRef;

  @NonNull
  public final ImageButton dikrShare;

  @NonNull
  public final TextView dikrTaawwudh;

  @NonNull
  public final TextView dikrText;

  private ItemDikrBinding(@NonNull MaterialCardView rootView, @NonNull TextView dikrBadge,
      @NonNull TextView dikrRef, @NonNull ImageButton dikrShare, @NonNull TextView dikrTaawwudh,
      @NonNull TextView dikrText) {
    this.rootView = rootView;
    this.dikrBadge = dikrBadge;
    this.dikrRef = dikrRef;
    this.dikrShare = dikrShare;
    this.dikrTaawwudh = dikrTaawwudh;
    this.dikrText = dikrText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDikrBinding inflate(@NonNull LayoutInflater inflater) {
    // This is the one-argument form: the card is created with no parent, so it has no container
    // layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDikrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed to the inflater, and attachment happens in the next step. A true flag
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_dikr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDikrBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The five lookups run in field order: badge, ref, share, taawwudh, text. Each one writes its
    // id first, so when a break leaves the labeled block, id identifies the view that failed and
    // every later lookup is skipped.
    missingId: {
      id = R.id.dikr_badge;
      TextView dikrBadge = ViewBindings.findChildViewById(rootView, id);
      if (dikrBadge == null) {
        break missingId;
      }

      id = R.id.dikr_ref;
      TextView dikrRef = ViewBindings.findChildViewById(rootView, id);
      if (dikrRef == null) {
        break missingId;
      }

      id = R.id.dikr_share;
      // A view with this id that is not an ImageButton would throw ClassCastException on this
      // assignment instead of being treated as missing.
      ImageButton dikrShare = ViewBindings.findChildViewById(rootView, id);
      if (dikrShare == null) {
        break missingId;
      }

      id = R.id.dikr_taawwudh;
      TextView dikrTaawwudh = ViewBindings.findChildViewById(rootView, id);
      if (dikrTaawwudh == null) {
        break missingId;
      }

      id = R.id.dikr_text;
      TextView dikrText = ViewBindings.findChildViewById(rootView, id);
      if (dikrText == null) {
        break missingId;
      }

      // The root must be a MaterialCardView for this cast to succeed.
      return new ItemDikrBinding((MaterialCardView) rootView, dikrBadge, dikrRef, dikrShare,
          dikrTaawwudh, dikrText);
    }
    // Only reached through a break, which means id holds the first child that could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
