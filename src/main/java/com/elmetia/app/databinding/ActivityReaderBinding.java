/*
 * Gives typed, final references to the twenty-two views of the activity_reader layout, so code
 * driving that screen reads fields instead of searching the tree. Both inflate overloads inflate
 * the layout and then delegate to bind. bind finds every required child under the root in a fixed
 * order and throws on the first one that is absent. Only after every view is found does bind call
 * the private constructor, so an instance never exists with some views missing. The root must be a
 * LinearLayout, because bind casts it before construction.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.GlassButton;
import com.elmetia.app.ui.RingCounterView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class ActivityReaderBinding implements ViewBinding {
  /**
   * Private and exposed only as getRoot, so callers attach the whole tree through that method.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GlassButton btnCount;

  /**
   * Declared as TextView despite its btn prefix, so only TextView members are available without a
   * cast; btnFontPlus below is the same.
   */
  @NonNull
  public final TextView btnFontMinus;

  @NonNull
  public final TextView btnFontPlus;

  @NonNull
  public final GlassButton btnNext;

  @NonNull
  public final GlassButton btnNextBig;

  @NonNull
  public final GlassButton btnPrev;

  @NonNull
  public final GlassButton btnPrevBig;

  @NonNull
  public final GlassButton btnShare;

  @NonNull
  public final LinearLayout extraBox;

  @NonNull
  public final LinearLayout multiArea;

  @NonNull
  public final LinearLayout prevNextRow;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ScrollView readScroll;

  /**
   * Its type is the app's own view class, so bind requires the layout to use exactly
   * RingCounterView (or a subclass) under ring.
   */
  @NonNull
  public final RingCounterView ring;

  @NonNull
  public final MaterialSwitch switchAuto;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView txtFontMode;

  @NonNull
  public final TextView txtPos;

  @NonNull
  public final TextView txtRef;

  @NonNull
  public final TextView txtRepeat;

  @NonNull
  public final TextView txtTaawwudh;

  @NonNull
  public final TextView txtText;

  /**
   * All twenty-two arguments come from bind after their null checks; the order here must match the
   * order bind passes them in, since several share a type and a swap would compile silently.
   */
  private ActivityReaderBinding(@NonNull LinearLayout rootView, @NonNull GlassButton btnCount,
      @NonNull TextView btnFontMinus, @NonNull TextView btnFontPlus, @NonNull GlassButton btnNext,
      @NonNull GlassButton btnNextBig, @NonNull GlassButton btnPrev,
      @NonNull GlassButton btnPrevBig, @NonNull GlassButton btnShare,
      @NonNull LinearLayout extraBox, @NonNull LinearLayout multiArea,
      @NonNull LinearLayout prevNextRow, @NonNull ProgressBar progress,
      @NonNull ScrollView readScroll, @NonNull RingCounterView ring,
      @NonNull MaterialSwitch switchAuto, @NonNull MaterialToolbar toolbar,
      @NonNull TextView txtFontMode, @NonNull TextView txtPos, @NonNull TextView txtRef,
      @NonNull TextView txtRepeat, @NonNull TextView txtTaawwudh, @NonNull TextView txtText) {
    this.rootView = rootView;
    this.btnCount = btnCount;
    this.btnFontMinus = btnFontMinus;
    this.btnFontPlus = btnFontPlus;
    this.btnNext = btnNext;
    this.btnNextBig = btnNextBig;
    this.btnPrev = btnPrev;
    this.btnPrevBig = btnPrevBig;
    this.btnShare = btnShare;
    this.extraBox = extraBox;
    this.multiArea = multiArea;
    this.prevNextRow = prevNextRow;
    this.progress = progress;
    this.readScroll = readScroll;
    this.ring = ring;
    this.switchAuto = switchAuto;
    this.toolbar = toolbar;
    this.txtFontMode = txtFontMode;
    this.txtPos = txtPos;
    this.txtRef = txtRef;
    this.txtRepeat = txtRepeat;
    this.txtTaawwudh = txtTaawwudh;
    this.txtText = txtText;
  }

  /**
   * Returns the LinearLayout that bind cast, so callers get the concrete type without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent, leaving the root without container layout params and
   * unattached.
   */
  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is deliberately not forwarded; the parent only shapes layout params here, so
    // root stays the layout's own top view instead of the parent that attaching inflation would
    // return.
    View root = inflater.inflate(R.layout.activity_reader, parent, false);
    // When this is true, parent must not be null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReaderBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the error below, with id naming that view.
    int id;
    // There are twenty-two checks; the first absent id in this order is the one reported, so if
    // both btn_share and txt_text are missing, the message names btn_share.
    missingId: {
      id = R.id.btn_count;
      // The lookup searches only beneath rootView, so short ids such as progress or toolbar do not
      // pick up views with the same id outside this tree.
      GlassButton btnCount = ViewBindings.findChildViewById(rootView, id);
      if (btnCount == null) {
        break missingId;
      }

      id = R.id.btn_font_minus;
      TextView btnFontMinus = ViewBindings.findChildViewById(rootView, id);
      if (btnFontMinus == null) {
        break missingId;
      }

      id = R.id.btn_font_plus;
      TextView btnFontPlus = ViewBindings.findChildViewById(rootView, id);
      if (btnFontPlus == null) {
        break missingId;
      }

      id = R.id.btn_next;
      GlassButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_next_big;
      GlassButton btnNextBig = ViewBindings.findChildViewById(rootView, id);
      if (btnNextBig == null) {
        break missingId;
      }

      id = R.id.btn_prev;
      GlassButton btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btn_prev_big;
      GlassButton btnPrevBig = ViewBindings.findChildViewById(rootView, id);
      if (btnPrevBig == null) {
        break missingId;
      }

      id = R.id.btn_share;
      GlassButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.extra_box;
      LinearLayout extraBox = ViewBindings.findChildViewById(rootView, id);
      if (extraBox == null) {
        break missingId;
      }

      id = R.id.multi_area;
      LinearLayout multiArea = ViewBindings.findChildViewById(rootView, id);
      if (multiArea == null) {
        break missingId;
      }

      id = R.id.prev_next_row;
      LinearLayout prevNextRow = ViewBindings.findChildViewById(rootView, id);
      if (prevNextRow == null) {
        break missingId;
      }

      // ProgressBar is matched by the typed local; a different view class under this id would fail
      // with ClassCastException, not the missing-view error.
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.read_scroll;
      ScrollView readScroll = ViewBindings.findChildViewById(rootView, id);
      if (readScroll == null) {
        break missingId;
      }

      id = R.id.ring;
      RingCounterView ring = ViewBindings.findChildViewById(rootView, id);
      if (ring == null) {
        break missingId;
      }

      id = R.id.switch_auto;
      MaterialSwitch switchAuto = ViewBindings.findChildViewById(rootView, id);
      if (switchAuto == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.txt_font_mode;
      TextView txtFontMode = ViewBindings.findChildViewById(rootView, id);
      if (txtFontMode == null) {
        break missingId;
      }

      id = R.id.txt_pos;
      TextView txtPos = ViewBindings.findChildViewById(rootView, id);
      if (txtPos == null) {
        break missingId;
      }

      id = R.id.txt_ref;
      TextView txtRef = ViewBindings.findChildViewById(rootView, id);
      if (txtRef == null) {
        break missingId;
      }

      id = R.id.txt_repeat;
      TextView txtRepeat = ViewBindings.findChildViewById(rootView, id);
      if (txtRepeat == null) {
        break missingId;
      }

      id = R.id.txt_taawwudh;
      TextView txtTaawwudh = ViewBindings.findChildViewById(rootView, id);
      if (txtTaawwudh == null) {
        break missingId;
      }

      id = R.id.txt_text;
      TextView txtText = ViewBindings.findChildViewById(rootView, id);
      if (txtText == null) {
        break missingId;
      }

      // The cast of rootView to LinearLayout comes last, so a layout whose root has another type
      // fails only after every child lookup has succeeded.
      return new ActivityReaderBinding((LinearLayout) rootView, btnCount, btnFontMinus, btnFontPlus,
          btnNext, btnNextBig, btnPrev, btnPrevBig, btnShare, extraBox, multiArea, prevNextRow,
          progress, readScroll, ring, switchAuto, toolbar, txtFontMode, txtPos, txtRef, txtRepeat,
          txtTaawwudh, txtText);
    }
    // The qualified resource name, in package:id/entry form, tells the maintainer exactly which id
    // the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here keeps every public field non-null for the life of the binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
