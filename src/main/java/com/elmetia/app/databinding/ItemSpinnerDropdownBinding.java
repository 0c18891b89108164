/*
 * Wraps the item_spinner_dropdown layout, a single TextView used for each entry of a spinner's
 * dropdown list. The binding has no child fields: inflate creates the view and bind only
 * null-checks it and casts it, so getRoot is the only way to reach the text view.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.elmetia.app.R;

public final class ItemSpinnerDropdownBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ItemSpinnerDropdownBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent leaves the dropdown row detached and without container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSpinnerDropdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached by the inflater. addView below is used instead, which requires a
    // parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.item_spinner_dropdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSpinnerDropdownBinding bind(@NonNull View rootView) {
    // A null argument is rejected here with a NullPointerException whose message names the
    // parameter; the annotation alone would not stop it.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast only succeeds when the layout's root is a TextView.
    return new ItemSpinnerDropdownBinding((TextView) rootView);
  }
}
