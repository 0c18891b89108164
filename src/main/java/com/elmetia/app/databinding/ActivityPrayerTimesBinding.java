/*
 * Gives callers typed field references to every required view of the prayer-times layout, so they
 * don't have to search the view tree themselves. The one-argument inflate delegates to the
 * three-argument inflate. That one inflates R.layout.activity_prayer_times, attaches the result to
 * the parent if asked, and passes the root to bind. bind looks up each required id under the root
 * in a fixed order and aborts at the first one that is absent, reporting that id's resource name.
 * Only when every view is found does bind call the private constructor, which stores them in final
 * fields. Instances share no state, and each one refers only to the views of the single tree it
 * was bound to.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.FlowRadioGroup;
import com.elmetia.app.ui.GlassButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Only bind can create an instance, because the constructor is private and both inflate methods
 * end in bind. So any instance that exists had every listed view present and of the declared type.
 */
@SuppressWarnings("ALL")
public final class ActivityPrayerTimesBinding implements ViewBinding {
  /**
   * This is the root of the inflated tree, returned by getRoot. It is the same object as
   * prayerScroll: bind passes the cast root for both arguments.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout adhanPlayRow;

  @NonNull
  public final LinearLayout advancedOptions;

  @NonNull
  public final GlassButton btnAdvanced;

  @NonNull
  public final TextView btnDayNext;

  @NonNull
  public final TextView btnDayPrev;

  @NonNull
  public final GlassButton btnGpsTop;

  @NonNull
  public final GlassButton btnMyLocation;

  @NonNull
  public final GlassButton btnTestAdhan;

  @NonNull
  public final TextView fajrAlarmState;

  /**
   * Declared as the app's own FlowRadioGroup rather than a framework RadioGroup. The layout
   * element with this id must therefore be that class, or the typed assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final FlowRadioGroup fajrSoundGroup;

  @NonNull
  public final TextView hdrQiyam;

  /**
   * Kept as a raw EditText. This class does no parsing or validation of its text; reading and
   * converting the contents is up to the caller.
   */
  @NonNull
  public final EditText inputLat;

  @NonNull
  public final EditText inputLng;

  @NonNull
  public final FlowRadioGroup iqamaContainer;

  @NonNull
  public final FlowRadioGroup looksContainer;

  @NonNull
  public final LinearLayout manualContainer;

  /**
   * Holds the root ScrollView itself, not a child looked up by id. Writing to it or reading from
   * it is the same as using getRoot.
   */
  @NonNull
  public final ScrollView prayerScroll;

  @NonNull
  public final LinearLayout prayerSilentMinutes;

  @NonNull
  public final FlowRadioGroup prayerSilentModeGroup;

  @NonNull
  public final FlowRadioGroup prepareContainer;

  @NonNull
  public final LinearLayout preparePlayRow;

  @NonNull
  public final GlassButton prevFajr1;

  @NonNull
  public final GlassButton prevFajr2;

  @NonNull
  public final GlassButton prevFriday;

  @NonNull
  public final GlassButton prevQiyam;

  @NonNull
  public final GlassButton prevTatar;

  @NonNull
  public final TextView qiyamAlarmState;

  @NonNull
  public final RadioButton radioFajrKuwait;

  @NonNull
  public final RadioButton radioFajrSaba;

  @NonNull
  public final RadioButton radioPsSilent;

  @NonNull
  public final RadioButton radioPsVibrate;

  @NonNull
  public final Spinner spinnerCity;

  @NonNull
  public final Spinner spinnerCountry;

  @NonNull
  public final Spinner spinnerMethod;

  @NonNull
  public final Spinner spinnerTz;

  @NonNull
  public final MaterialSwitch switchAdhan;

  /**
   * Unlike the other switches, which are MaterialSwitch, this one is typed SwitchMaterial. The
   * view behind R.id.switch_auto must be of that class, because bind assigns it without checking.
   */
  @NonNull
  public final SwitchMaterial switchAuto;

  @NonNull
  public final MaterialSwitch switchFajrRemind;

  @NonNull
  public final MaterialSwitch switchFriday;

  @NonNull
  public final MaterialSwitch switchManual;

  @NonNull
  public final MaterialSwitch switchPrayerSilent;

  @NonNull
  public final MaterialSwitch switchQiyam;

  @NonNull
  public final TextView tatarState;

  @NonNull
  public final LinearLayout timesContainer;

  @NonNull
  public final TextView txtDayTitle;

  @NonNull
  public final TextView txtExactAlarmHint;

  @NonNull
  public final TextView txtFsiHint;

  @NonNull
  public final TextView txtGpsStatus;

  @NonNull
  public final TextView txtLocationState;

  @NonNull
  public final TextView txtNext;

  @NonNull
  public final TextView txtPrayerSilentActive;

  @NonNull
  public final TextView txtPrayerSilentHint;

  @NonNull
  public final FlowRadioGroup voiceContainer;

  @NonNull
  public final Slider volFajr;

  @NonNull
  public final Slider volFriday;

  @NonNull
  public final Slider volQiyam;

  /**
   * Takes every view already resolved and non-null, and the constructor does no checks of its own.
   * Argument order must match the call in bind exactly: many parameters share a type, so a swap
   * would compile and silently bind the wrong view.
   */
  private ActivityPrayerTimesBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout adhanPlayRow, @NonNull LinearLayout advancedOptions,
      @NonNull GlassButton btnAdvanced, @NonNull TextView btnDayNext, @NonNull TextView btnDayPrev,
      @NonNull GlassButton btnGpsTop, @NonNull GlassButton btnMyLocation,
      @NonNull GlassButton btnTestAdhan, @NonNull TextView fajrAlarmState,
      @NonNull FlowRadioGroup fajrSoundGroup, @NonNull TextView hdrQiyam,
      @NonNull EditText inputLat, @NonNull EditText inputLng,
      @NonNull FlowRadioGroup iqamaContainer, @NonNull FlowRadioGroup looksContainer,
      @NonNull LinearLayout manualContainer,
      @NonNull ScrollView prayerScroll,
      @NonNull LinearLayout prayerSilentMinutes, @NonNull FlowRadioGroup prayerSilentModeGroup,
      @NonNull FlowRadioGroup prepareContainer, @NonNull LinearLayout preparePlayRow,
      @NonNull GlassButton prevFajr1, @NonNull GlassButton prevFajr2, @NonNull GlassButton prevFriday,
      @NonNull GlassButton prevQiyam, @NonNull GlassButton prevTatar,
      @NonNull TextView qiyamAlarmState, @NonNull RadioButton radioFajrKuwait,
      @NonNull RadioButton radioFajrSaba, @NonNull RadioButton radioPsSilent,
      @NonNull RadioButton radioPsVibrate, @NonNull Spinner spinnerCity,
      @NonNull Spinner spinnerCountry, @NonNull Spinner spinnerMethod, @NonNull Spinner spinnerTz,
      @NonNull MaterialSwitch switchAdhan, @NonNull SwitchMaterial switchAuto,
      @NonNull MaterialSwitch switchFajrRemind, @NonNull MaterialSwitch switchFriday,
      @NonNull MaterialSwitch switchManual, @NonNull MaterialSwitch switchPrayerSilent,
      @NonNull MaterialSwitch switchQiyam, @NonNull TextView tatarState,
      @NonNull LinearLayout timesContainer, @NonNull TextView txtDayTitle,
      @NonNull TextView txtExactAlarmHint, @NonNull TextView txtFsiHint,
      @NonNull TextView txtGpsStatus, @NonNull TextView txtLocationState, @NonNull TextView txtNext,
      @NonNull TextView txtPrayerSilentActive, @NonNull TextView txtPrayerSilentHint,
      @NonNull FlowRadioGroup voiceContainer, @NonNull Slider volFajr, @NonNull Slider volFriday,
      @NonNull Slider volQiyam) {
    // The constructor only stores references. The views stay owned by their tree, and the binding
    // keeps them reachable for as long as the binding itself is held.
    this.rootView = rootView;
    this.adhanPlayRow = adhanPlayRow;
    this.advancedOptions = advancedOptions;
    this.btnAdvanced = btnAdvanced;
    this.btnDayNext = btnDayNext;
    this.btnDayPrev = btnDayPrev;
    this.btnGpsTop = btnGpsTop;
    this.btnMyLocation = btnMyLocation;
    this.btnTestAdhan = btnTestAdhan;
    this.fajrAlarmState = fajrAlarmState;
    this.fajrSoundGroup = fajrSoundGroup;
    this.hdrQiyam = hdrQiyam;
    this.inputLat = inputLat;
    this.inputLng = inputLng;
    this.iqamaContainer = iqamaContainer;
    this.looksContainer = looksContainer;
    this.manualContainer = manualContainer;
    this.prayerScroll = prayerScroll;
    this.prayerSilentMinutes = prayerSilentMinutes;
    this.prayerSilentModeGroup = prayerSilentModeGroup;
    this.prepareContainer = prepareContainer;
    this.preparePlayRow = preparePlayRow;
    this.prevFajr1 = prevFajr1;
    this.prevFajr2 = prevFajr2;
    this.prevFriday = prevFriday;
    this.prevQiyam = prevQiyam;
    this.prevTatar = prevTatar;
    this.qiyamAlarmState = qiyamAlarmState;
    this.radioFajrKuwait = radioFajrKuwait;
    this.radioFajrSaba = radioFajrSaba;
    this.radioPsSilent = radioPsSilent;
    this.radioPsVibrate = radioPsVibrate;
    this.spinnerCity = spinnerCity;
    this.spinnerCountry = spinnerCountry;
    this.spinnerMethod = spinnerMethod;
    this.spinnerTz = spinnerTz;
    this.switchAdhan = switchAdhan;
    this.switchAuto = switchAuto;
    this.switchFajrRemind = switchFajrRemind;
    this.switchFriday = switchFriday;
    this.switchManual = switchManual;
    this.switchPrayerSilent = switchPrayerSilent;
    this.switchQiyam = switchQiyam;
    this.tatarState = tatarState;
    this.timesContainer = timesContainer;
    this.txtDayTitle = txtDayTitle;
    this.txtExactAlarmHint = txtExactAlarmHint;
    this.txtFsiHint = txtFsiHint;
    this.txtGpsStatus = txtGpsStatus;
    this.txtLocationState = txtLocationState;
    this.txtNext = txtNext;
    this.txtPrayerSilentActive = txtPrayerSilentActive;
    this.txtPrayerSilentHint = txtPrayerSilentHint;
    this.voiceContainer = voiceContainer;
    this.volFajr = volFajr;
    this.volFriday = volFriday;
    this.volQiyam = volQiyam;
  }

  /**
   * Satisfies ViewBinding with the narrower ScrollView return type, so callers can pass it
   * straight to setContentView or use scroll methods without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as calling the three-argument form with a null parent and false. The inflated tree has no
   * parent and no parent-derived layout params, and the caller must attach it.
   */
  @NonNull
  public static ActivityPrayerTimesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: parent must be non-null whenever attachToParent is true, because the attach step
   * calls parent.addView on it directly.
   */
  @NonNull
  public static ActivityPrayerTimesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent forced to false, so the root view itself is returned rather
    // than the parent. Passing parent still lets the inflater build layout params suited to it.
    View root = inflater.inflate(R.layout.activity_prayer_times, parent, false);
    // Attaching here, after inflation, keeps the returned root pointing at the layout's own top
    // view. bind then works on that view in both the attached and detached cases.
    if (attachToParent) {
      parent.addView(root);
    }
    // Failures in bind propagate unchanged to the caller of inflate. A missing view surfaces as
    // NullPointerException; a root that is not a ScrollView surfaces as ClassCastException.
    return bind(root);
  }

  /**
   * Works on a tree that has already been inflated, for example one created by a fragment or an
   * adapter. rootView must be a ScrollView and must contain every id listed below.
   */
  @NonNull
  public static ActivityPrayerTimesBinding bind(@NonNull View rootView) {
    // Always holds the id currently being looked up. When the block is left early, it still names
    // the view that was not found, so the error message can report it.
    int id;
    // The labeled block acts as a single exit for all failures. Every break jumps past the return
    // straight to the exception, so only a fully successful lookup ever reaches the constructor.
    missingId: {
      // The id is assigned before each lookup, never after. Reordering those two lines would make
      // the error report the previous id instead of the missing one.
      id = R.id.adhan_play_row;
      // ViewBindings.findChildViewById searches the views under rootView for the id. The result is
      // cast to the declared local type with no runtime check, so a mismatch is reported as
      // ClassCastException, not as a missing view.
      LinearLayout adhanPlayRow = ViewBindings.findChildViewById(rootView, id);
      // A single absent view fails the whole bind; no lookups after it are attempted. If both
      // adhan_play_row and btn_advanced were missing, only adhan_play_row would be reported.
      if (adhanPlayRow == null) {
        break missingId;
      }

      id = R.id.advanced_options;
      LinearLayout advancedOptions = ViewBindings.findChildViewById(rootView, id);
      if (advancedOptions == null) {
        break missingId;
      }

      id = R.id.btn_advanced;
      GlassButton btnAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvanced == null) {
        break missingId;
      }

      id = R.id.btn_day_next;
      TextView btnDayNext = ViewBindings.findChildViewById(rootView, id);
      if (btnDayNext == null) {
        break missingId;
      }

      id = R.id.btn_day_prev;
      TextView btnDayPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnDayPrev == null) {
        break missingId;
      }

      id = R.id.btn_gps_top;
      GlassButton btnGpsTop = ViewBindings.findChildViewById(rootView, id);
      if (btnGpsTop == null) {
        break missingId;
      }

      id = R.id.btn_my_location;
      GlassButton btnMyLocation = ViewBindings.findChildViewById(rootView, id);
      if (btnMyLocation == null) {
        break missingId;
      }

      id = R.id.btn_test_adhan;
      GlassButton btnTestAdhan = ViewBindings.findChildViewById(rootView, id);
      if (btnTestAdhan == null) {
        break missingId;
      }

      id = R.id.fajr_alarm_state;
      TextView fajrAlarmState = ViewBindings.findChildViewById(rootView, id);
      if (fajrAlarmState == null) {
        break missingId;
      }

      id = R.id.fajr_sound_group;
      FlowRadioGroup fajrSoundGroup = ViewBindings.findChildViewById(rootView, id);
      if (fajrSoundGroup == null) {
        break missingId;
      }

      id = R.id.hdr_qiyam;
      TextView hdrQiyam = ViewBindings.findChildViewById(rootView, id);
      if (hdrQiyam == null) {
        break missingId;
      }

      id = R.id.input_lat;
      EditText inputLat = ViewBindings.findChildViewById(rootView, id);
      if (inputLat == null) {
        break missingId;
      }

      id = R.id.input_lng;
      EditText inputLng = ViewBindings.findChildViewById(rootView, id);
      if (inputLng == null) {
        break missingId;
      }

      id = R.id.iqama_container;
      FlowRadioGroup iqamaContainer = ViewBindings.findChildViewById(rootView, id);
      if (iqamaContainer == null) {
        break missingId;
      }

      id = R.id.looks_container;
      FlowRadioGroup looksContainer = ViewBindings.findChildViewById(rootView, id);
      if (looksContainer == null) {
        break missingId;
      }

      id = R.id.manual_container;
      LinearLayout manualContainer = ViewBindings.findChildViewById(rootView, id);
      if (manualContainer == null) {
        break missingId;
      }

      // The scroll field needs no lookup, because it is the root itself. The cast throws
      // ClassCastException if the layout's top element is not a ScrollView, and this happens
      // before the later ids are checked.
      ScrollView prayerScroll = (ScrollView) rootView;

      id = R.id.prayer_silent_minutes;
      LinearLayout prayerSilentMinutes = ViewBindings.findChildViewById(rootView, id);
      if (prayerSilentMinutes == null) {
        break missingId;
      }

      id = R.id.prayer_silent_mode_group;
      FlowRadioGroup prayerSilentModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (prayerSilentModeGroup == null) {
        break missingId;
      }

      id = R.id.prepare_container;
      FlowRadioGroup prepareContainer = ViewBindings.findChildViewById(rootView, id);
      if (prepareContainer == null) {
        break missingId;
      }

      id = R.id.prepare_play_row;
      LinearLayout preparePlayRow = ViewBindings.findChildViewById(rootView, id);
      if (preparePlayRow == null) {
        break missingId;
      }

      id = R.id.prev_fajr_1;
      GlassButton prevFajr1 = ViewBindings.findChildViewById(rootView, id);
      if (prevFajr1 == null) {
        break missingId;
      }

      id = R.id.prev_fajr_2;
      GlassButton prevFajr2 = ViewBindings.findChildViewById(rootView, id);
      if (prevFajr2 == null) {
        break missingId;
      }

      id = R.id.prev_friday;
      GlassButton prevFriday = ViewBindings.findChildViewById(rootView, id);
      if (prevFriday == null) {
        break missingId;
      }

      id = R.id.prev_qiyam;
      GlassButton prevQiyam = ViewBindings.findChildViewById(rootView, id);
      if (prevQiyam == null) {
        break missingId;
      }

      id = R.id.prev_tatar;
      GlassButton prevTatar = ViewBindings.findChildViewById(rootView, id);
      if (prevTatar == null) {
        break missingId;
      }

      id = R.id.qiyam_alarm_state;
      TextView qiyamAlarmState = ViewBindings.findChildViewById(rootView, id);
      if (qiyamAlarmState == null) {
        break missingId;
      }

      // The two radio buttons here and the two below are bound as individual fields, separately
      // from any group they sit in. Callers can read or set each one directly.
      id = R.id.radio_fajr_kuwait;
      RadioButton radioFajrKuwait = ViewBindings.findChildViewById(rootView, id);
      if (radioFajrKuwait == null) {
        break missingId;
      }

      id = R.id.radio_fajr_saba;
      RadioButton radioFajrSaba = ViewBindings.findChildViewById(rootView, id);
      if (radioFajrSaba == null) {
        break missingId;
      }

      id = R.id.radio_ps_silent;
      RadioButton radioPsSilent = ViewBindings.findChildViewById(rootView, id);
      if (radioPsSilent == null) {
        break missingId;
      }

      id = R.id.radio_ps_vibrate;
      RadioButton radioPsVibrate = ViewBindings.findChildViewById(rootView, id);
      if (radioPsVibrate == null) {
        break missingId;
      }

      // All four spinners are bound without adapters or listeners. Filling them and reacting to
      // selection is left to the caller.
      id = R.id.spinner_city;
      Spinner spinnerCity = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCity == null) {
        break missingId;
      }

      id = R.id.spinner_country;
      Spinner spinnerCountry = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCountry == null) {
        break missingId;
      }

      id = R.id.spinner_method;
      Spinner spinnerMethod = ViewBindings.findChildViewById(rootView, id);
      if (spinnerMethod == null) {
        break missingId;
      }

      id = R.id.spinner_tz;
      Spinner spinnerTz = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTz == null) {
        break missingId;
      }

      id = R.id.switch_adhan;
      MaterialSwitch switchAdhan = ViewBindings.findChildViewById(rootView, id);
      if (switchAdhan == null) {
        break missingId;
      }

      // This lookup is assigned to a SwitchMaterial local, so the layout element must be of that
      // class. A MaterialSwitch here would fail the cast.
      id = R.id.switch_auto;
      SwitchMaterial switchAuto = ViewBindings.findChildViewById(rootView, id);
      if (switchAuto == null) {
        break missingId;
      }

      id = R.id.switch_fajr_remind;
      MaterialSwitch switchFajrRemind = ViewBindings.findChildViewById(rootView, id);
      if (switchFajrRemind == null) {
        break missingId;
      }

      id = R.id.switch_friday;
      MaterialSwitch switchFriday = ViewBindings.findChildViewById(rootView, id);
      if (switchFriday == null) {
        break missingId;
      }

      id = R.id.switch_manual;
      MaterialSwitch switchManual = ViewBindings.findChildViewById(rootView, id);
      if (switchManual == null) {
        break missingId;
      }

      id = R.id.switch_prayer_silent;
      MaterialSwitch switchPrayerSilent = ViewBindings.findChildViewById(rootView, id);
      if (switchPrayerSilent == null) {
        break missingId;
      }

      id = R.id.switch_qiyam;
      MaterialSwitch switchQiyam = ViewBindings.findChildViewById(rootView, id);
      if (switchQiyam == null) {
        break missingId;
      }

      id = R.id.tatar_state;
      TextView tatarState = ViewBindings.findChildViewById(rootView, id);
      if (tatarState == null) {
        break missingId;
      }

      id = R.id.times_container;
      LinearLayout timesContainer = ViewBindings.findChildViewById(rootView, id);
      if (timesContainer == null) {
        break missingId;
      }

      id = R.id.txt_day_title;
      TextView txtDayTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtDayTitle == null) {
        break missingId;
      }

      id = R.id.txt_exact_alarm_hint;
      TextView txtExactAlarmHint = ViewBindings.findChildViewById(rootView, id);
      if (txtExactAlarmHint == null) {
        break missingId;
      }

      id = R.id.txt_fsi_hint;
      TextView txtFsiHint = ViewBindings.findChildViewById(rootView, id);
      if (txtFsiHint == null) {
        break missingId;
      }

      id = R.id.txt_gps_status;
      TextView txtGpsStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtGpsStatus == null) {
        break missingId;
      }

      id = R.id.txt_location_state;
      TextView txtLocationState = ViewBindings.findChildViewById(rootView, id);
      if (txtLocationState == null) {
        break missingId;
      }

      id = R.id.txt_next;
      TextView txtNext = ViewBindings.findChildViewById(rootView, id);
      if (txtNext == null) {
        break missingId;
      }

      id = R.id.txt_prayer_silent_active;
      TextView txtPrayerSilentActive = ViewBindings.findChildViewById(rootView, id);
      if (txtPrayerSilentActive == null) {
        break missingId;
      }

      id = R.id.txt_prayer_silent_hint;
      TextView txtPrayerSilentHint = ViewBindings.findChildViewById(rootView, id);
      if (txtPrayerSilentHint == null) {
        break missingId;
      }

      id = R.id.voice_container;
      FlowRadioGroup voiceContainer = ViewBindings.findChildViewById(rootView, id);
      if (voiceContainer == null) {
        break missingId;
      }

      // The three sliders are returned as they were inflated, with whatever range and value the
      // layout gives them. This class sets no bounds.
      id = R.id.vol_fajr;
      Slider volFajr = ViewBindings.findChildViewById(rootView, id);
      if (volFajr == null) {
        break missingId;
      }

      id = R.id.vol_friday;
      Slider volFriday = ViewBindings.findChildViewById(rootView, id);
      if (volFriday == null) {
        break missingId;
      }

      // This is the last id checked. Reaching the return below means all the views were found.
      id = R.id.vol_qiyam;
      Slider volQiyam = ViewBindings.findChildViewById(rootView, id);
      if (volQiyam == null) {
        break missingId;
      }

      // The root is cast to ScrollView a second time for the rootView argument, and prayerScroll
      // is passed as well. Both constructor slots therefore hold the same view.
      return new ActivityPrayerTimesBinding((ScrollView) rootView, adhanPlayRow,
          advancedOptions, btnAdvanced, btnDayNext, btnDayPrev, btnGpsTop, btnMyLocation,
          btnTestAdhan, fajrAlarmState, fajrSoundGroup, hdrQiyam, inputLat, inputLng, iqamaContainer,
          looksContainer, manualContainer, prayerScroll, prayerSilentMinutes, prayerSilentModeGroup,
          prepareContainer, preparePlayRow, prevFajr1, prevFajr2, prevFriday, prevQiyam, prevTatar,
          qiyamAlarmState, radioFajrKuwait, radioFajrSaba, radioPsSilent, radioPsVibrate, spinnerCity,
          spinnerCountry, spinnerMethod, spinnerTz, switchAdhan, switchAuto, switchFajrRemind,
          switchFriday, switchManual, switchPrayerSilent, switchQiyam, tatarState, timesContainer,
          txtDayTitle, txtExactAlarmHint, txtFsiHint, txtGpsStatus, txtLocationState, txtNext,
          txtPrayerSilentActive, txtPrayerSilentHint, voiceContainer, volFajr, volFriday, volQiyam);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/entry name, so the message identifies the view. This call can itself throw if
    // the id is not found in the root's resources.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is used to signal the missing view, so callers that want to handle this
    // failure must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
