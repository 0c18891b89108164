/*
 * Binds the fragment_studio layout, which has twenty-five required views under a LinearLayout
 * root: buttons, FlowRadioGroup groups, switches, a slider, an EditText, a CardPreviewView and the
 * containers around them. Both inflate overloads create the tree and delegate to bind, which
 * resolves each id in declared order and calls the private constructor only when none is missing.
 * Callers read the public final fields directly. These fields point into one tree for the
 * instance's whole life, so a new tree needs a fresh bind. A missing id ends binding with a
 * NullPointerException naming the resource.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.CardPreviewView;
import com.elmetia.app.ui.FlowRadioGroup;
import com.elmetia.app.ui.GlassButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

public final class FragmentStudioBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it typed as a LinearLayout rather
   * than a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bgBox;

  @NonNull
  public final Button btnClearName;

  @NonNull
  public final GlassButton btnSaveGallery;

  @NonNull
  public final GlassButton btnSaveStyle;

  @NonNull
  public final GlassButton btnShareCard;

  @NonNull
  public final GlassButton btnSizePost;

  @NonNull
  public final GlassButton btnSizeSquare;

  @NonNull
  public final GlassButton btnSizeStory;

  @NonNull
  public final GlassButton btnStickerClear;

  @NonNull
  public final LinearLayout dedicationBox;

  @NonNull
  public final EditText dedicationName;

  @NonNull
  public final FlowRadioGroup dedicationRelGroup;

  @NonNull
  public final FlowRadioGroup fontGroup;

  @NonNull
  public final FlowRadioGroup ornGroup;

  @NonNull
  public final FlowRadioGroup stickerGroup;

  @NonNull
  public final TextView stickerNote;

  @NonNull
  public final CardPreviewView studioPreview;

  @NonNull
  public final FrameLayout studioPreviewBox;

  @NonNull
  public final TextView studioUnlockNote;

  @NonNull
  public final MaterialSwitch switchDedication;

  @NonNull
  public final MaterialSwitch switchWatermark;

  @NonNull
  public final TextView textSizeLabel;

  @NonNull
  public final Slider textSizeSlider;

  @NonNull
  public final LinearLayout themeRow;

  @NonNull
  public final HorizontalScrollView themeScroll;

  /**
   * Argument order matches the field order, and bind passes its locals by position. Adding a view
   * therefore means updating the field list, this signature and the call in bind together.
   */
  private FragmentStudioBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bgBox,
      @NonNull Button btnClearName, @NonNull GlassButton btnSaveGallery,
      @NonNull GlassButton btnSaveStyle, @NonNull GlassButton btnShareCard,
      @NonNull GlassButton btnSizePost, @NonNull GlassButton btnSizeSquare,
      @NonNull GlassButton btnSizeStory, @NonNull GlassButton btnStickerClear,
      @NonNull LinearLayout dedicationBox, @NonNull EditText dedicationName,
      @NonNull FlowRadioGroup dedicationRelGroup, @NonNull FlowRadioGroup fontGroup,
      @NonNull FlowRadioGroup ornGroup, @NonNull FlowRadioGroup stickerGroup,
      @NonNull TextView stickerNote, @NonNull CardPreviewView studioPreview,
      @NonNull FrameLayout studioPreviewBox, @NonNull TextView studioUnlockNote,
      @NonNull MaterialSwitch switchDedication, @NonNull MaterialSwitch switchWatermark,
      @NonNull TextView textSizeLabel, @NonNull Slider textSizeSlider,
      @NonNull LinearLayout themeRow, @NonNull HorizontalScrollView themeScroll) {
    this.rootView = rootView;
    this.bgBox = bgBox;
    this.btnClearName = btnClearName;
    this.btnSaveGallery = btnSaveGallery;
    this.btnSaveStyle = btnSaveStyle;
    this.btnShareCard = btnShareCard;
    this.btnSizePost = btnSizePost;
    this.btnSizeSquare = btnSizeSquare;
    this.btnSizeStory = btnSizeStory;
    this.btnStickerClear = btnStickerClear;
    this.dedicationBox = dedicationBox;
    this.dedicationName = dedicationName;
    this.dedicationRelGroup = dedicationRelGroup;
    this.fontGroup = fontGroup;
    this.ornGroup = ornGroup;
    this.stickerGroup = stickerGroup;
    this.stickerNote = stickerNote;
    this.studioPreview = studioPreview;
    this.studioPreviewBox = studioPreviewBox;
    this.studioUnlockNote = studioUnlockNote;
    this.switchDedication = switchDedication;
    this.switchWatermark = switchWatermark;
    this.textSizeLabel = textSizeLabel;
    this.textSizeSlider = textSizeSlider;
    this.themeRow = themeRow;
    this.themeScroll = themeScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStudioBinding inflate(@NonNull LayoutInflater inflater) {
    // Calls the three-argument form with a null parent and false, so the tree is built detached
    // and its root layout params come only from the layout file.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is consulted for the root's layout params, but the third argument stays false.
    // attachToParent true is handled with addView next, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_studio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStudioBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Lookups run in the same order as the fields; if several views are absent, only the first in
    // this order is reported.
    missingId: {
      id = R.id.bg_box;
      LinearLayout bgBox = ViewBindings.findChildViewById(rootView, id);
      if (bgBox == null) {
        break missingId;
      }

      id = R.id.btn_clear_name;
      // btn_clear_name is bound as a framework Button, unlike the GlassButton views below. The
      // local's type decides the cast, so a view of another class under this id throws
      // ClassCastException on assignment.
      Button btnClearName = ViewBindings.findChildViewById(rootView, id);
      if (btnClearName == null) {
        break missingId;
      }

      id = R.id.btn_save_gallery;
      GlassButton btnSaveGallery = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveGallery == null) {
        break missingId;
      }

      id = R.id.btn_save_style;
      GlassButton btnSaveStyle = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveStyle == null) {
        break missingId;
      }

      id = R.id.btn_share_card;
      GlassButton btnShareCard = ViewBindings.findChildViewById(rootView, id);
      if (btnShareCard == null) {
        break missingId;
      }

      id = R.id.btn_size_post;
      GlassButton btnSizePost = ViewBindings.findChildViewById(rootView, id);
      if (btnSizePost == null) {
        break missingId;
      }

      id = R.id.btn_size_square;
      GlassButton btnSizeSquare = ViewBindings.findChildViewById(rootView, id);
      if (btnSizeSquare == null) {
        break missingId;
      }

      id = R.id.btn_size_story;
      GlassButton btnSizeStory = ViewBindings.findChildViewById(rootView, id);
      if (btnSizeStory == null) {
        break missingId;
      }

      id = R.id.btn_sticker_clear;
      GlassButton btnStickerClear = ViewBindings.findChildViewById(rootView, id);
      if (btnStickerClear == null) {
        break missingId;
      }

      id = R.id.dedication_box;
      // dedication_box is required like switch_dedication, so it must be present in the tree
      // whatever its visibility; findChildViewById matches views regardless of whether they are
      // shown.
      LinearLayout dedicationBox = ViewBindings.findChildViewById(rootView, id);
      if (dedicationBox == null) {
        break missingId;
      }

      id = R.id.dedication_name;
      EditText dedicationName = ViewBindings.findChildViewById(rootView, id);
      if (dedicationName == null) {
        break missingId;
      }

      id = R.id.dedication_rel_group;
      // The four FlowRadioGroup lookups differ only in id; each must resolve to that class or a
      // subclass for the assignment to succeed.
      FlowRadioGroup dedicationRelGroup = ViewBindings.findChildViewById(rootView, id);
      if (dedicationRelGroup == null) {
        break missingId;
      }

      id = R.id.font_group;
      FlowRadioGroup fontGroup = ViewBindings.findChildViewById(rootView, id);
      if (fontGroup == null) {
        break missingId;
      }

      id = R.id.orn_group;
      FlowRadioGroup ornGroup = ViewBindings.findChildViewById(rootView, id);
      if (ornGroup == null) {
        break missingId;
      }

      id = R.id.sticker_group;
      FlowRadioGroup stickerGroup = ViewBindings.findChildViewById(rootView, id);
      if (stickerGroup == null) {
        break missingId;
      }

      id = R.id.sticker_note;
      TextView stickerNote = ViewBindings.findChildViewById(rootView, id);
      if (stickerNote == null) {
        break missingId;
      }

      id = R.id.studio_preview;
      // studio_preview and studio_preview_box are separate required ids, so a layout that has only
      // one of them fails binding.
      CardPreviewView studioPreview = ViewBindings.findChildViewById(rootView, id);
      if (studioPreview == null) {
        break missingId;
      }

      id = R.id.studio_preview_box;
      FrameLayout studioPreviewBox = ViewBindings.findChildViewById(rootView, id);
      if (studioPreviewBox == null) {
        break missingId;
      }

      id = R.id.studio_unlock_note;
      TextView studioUnlockNote = ViewBindings.findChildViewById(rootView, id);
      if (studioUnlockNote == null) {
        break missingId;
      }

      id = R.id.switch_dedication;
      // Both switches use the MaterialSwitch type; a layout with another switch class under these
      // ids would fail on the cast rather than at the null check.
      MaterialSwitch switchDedication = ViewBindings.findChildViewById(rootView, id);
      if (switchDedication == null) {
        break missingId;
      }

      id = R.id.switch_watermark;
      MaterialSwitch switchWatermark = ViewBindings.findChildViewById(rootView, id);
      if (switchWatermark == null) {
        break missingId;
      }

      id = R.id.text_size_label;
      TextView textSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (textSizeLabel == null) {
        break missingId;
      }

      id = R.id.text_size_slider;
      // text_size_slider is a Material Slider held alongside text_size_label; the binding only
      // stores the references and sets no value on either.
      Slider textSizeSlider = ViewBindings.findChildViewById(rootView, id);
      if (textSizeSlider == null) {
        break missingId;
      }

      id = R.id.theme_row;
      LinearLayout themeRow = ViewBindings.findChildViewById(rootView, id);
      if (themeRow == null) {
        break missingId;
      }

      id = R.id.theme_scroll;
      // theme_scroll is the last lookup, so a tree missing only this view still runs all
      // twenty-four earlier lookups before failing.
      HorizontalScrollView themeScroll = ViewBindings.findChildViewById(rootView, id);
      if (themeScroll == null) {
        break missingId;
      }

      // The root cast to LinearLayout happens only after all twenty-five lookups succeed. A
      // different root type throws ClassCastException here, not the NullPointerException below.
      return new FragmentStudioBinding((LinearLayout) rootView, bgBox, btnClearName, btnSaveGallery,
          btnSaveStyle, btnShareCard, btnSizePost, btnSizeSquare, btnSizeStory, btnStickerClear,
          dedicationBox, dedicationName, dedicationRelGroup, fontGroup, ornGroup, stickerGroup,
          stickerNote, studioPreview, studioPreviewBox, studioUnlockNote, switchDedication,
          switchWatermark, textSizeLabel, textSizeSlider, themeRow, themeScroll);
    }
    // Only a break reaches here. For example, with dedication_name absent, the ten lookups before
    // it succeed, id is left as R.id.dedication_name, and the message ends with that resource's
    // qualified name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
