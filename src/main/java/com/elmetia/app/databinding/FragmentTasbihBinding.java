/*
 * Binds the fragment_tasbih layout, whose root is a ScrollView, to six required views: three
 * TextViews, a FlowRadioGroup and two GlassButtons. inflate always finishes in bind, which
 * resolves the ids in order and only then calls the private constructor, so a returned instance
 * has every field set. A missing id aborts with a NullPointerException naming it.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.FlowRadioGroup;
import com.elmetia.app.ui.GlassButton;

public final class FragmentTasbihBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView tasbihCount;

  @NonNull
  public final TextView tasbihMilestone;

  @NonNull
  public final TextView tasbihPhraseLabel;

  @NonNull
  public final FlowRadioGroup tasbihPhrases;

  @NonNull
  public final GlassButton tasbihReset;

  @NonNull
  public final GlassButton tasbihTap;

  /**
   * The only way in is through bind, after all six lookups have passed. The fields are final, so
   * the instance stays tied to this one tree.
   */
  private FragmentTasbihBinding(@NonNull ScrollView rootView, @NonNull TextView tasbihCount,
      @NonNull TextView tasbihMilestone, @NonNull TextView tasbihPhraseLabel,
      @NonNull FlowRadioGroup tasbihPhrases, @NonNull GlassButton tasbihReset,
      @NonNull GlassButton tasbihTap) {
    this.rootView = rootView;
    this.tasbihCount = tasbihCount;
    this.tasbihMilestone = tasbihMilestone;
    this.tasbihPhraseLabel = tasbihPhraseLabel;
    this.tasbihPhrases = tasbihPhrases;
    this.tasbihReset = tasbihReset;
    this.tasbihTap = tasbihTap;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTasbihBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree: no parent is given, so nothing is attached and parent is never
    // dereferenced.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTasbihBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true leads to parent.addView, so that case needs a non-null parent. The false
    // passed to inflate keeps the inflater from attaching the root a second time.
    View root = inflater.inflate(R.layout.fragment_tasbih, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTasbihBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // The order here fixes which id is reported: with tasbih_tap and tasbih_count both absent, the
    // message names tasbih_count.
    missingId: {
      id = R.id.tasbih_count;
      TextView tasbihCount = ViewBindings.findChildViewById(rootView, id);
      if (tasbihCount == null) {
        break missingId;
      }

      id = R.id.tasbih_milestone;
      TextView tasbihMilestone = ViewBindings.findChildViewById(rootView, id);
      if (tasbihMilestone == null) {
        break missingId;
      }

      id = R.id.tasbih_phrase_label;
      TextView tasbihPhraseLabel = ViewBindings.findChildViewById(rootView, id);
      if (tasbihPhraseLabel == null) {
        break missingId;
      }

      id = R.id.tasbih_phrases;
      FlowRadioGroup tasbihPhrases = ViewBindings.findChildViewById(rootView, id);
      if (tasbihPhrases == null) {
        break missingId;
      }

      id = R.id.tasbih_reset;
      GlassButton tasbihReset = ViewBindings.findChildViewById(rootView, id);
      if (tasbihReset == null) {
        break missingId;
      }

      id = R.id.tasbih_tap;
      GlassButton tasbihTap = ViewBindings.findChildViewById(rootView, id);
      if (tasbihTap == null) {
        break missingId;
      }

      // The root is cast to ScrollView, so the layout must keep a ScrollView at its top; another
      // root type throws ClassCastException once every child has been found.
      return new FragmentTasbihBinding((ScrollView) rootView, tasbihCount, tasbihMilestone,
          tasbihPhraseLabel, tasbihPhrases, tasbihReset, tasbihTap);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
