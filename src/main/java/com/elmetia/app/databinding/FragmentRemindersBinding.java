/*
 * Binds the fragment_reminders layout to one typed object that holds a direct reference to each
 * view with an id in it. A caller either inflates the layout through one of the two inflate
 * methods, which pass the new tree to bind, or hands an already inflated tree to bind directly.
 * bind looks the ids up one at a time in a fixed order and builds the object only when every
 * lookup succeeds. The first id with no view stops the work and raises an exception naming that
 * id. Once built, the object keeps no other state: every field is final and points at a view owned
 * by the tree.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.FlowRadioGroup;
import com.elmetia.app.ui.GlassButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;

/**
 * Holds the views of one inflated tree. Only bind ever creates an instance, and only after every
 * lookup has returned non-null, so every field stays non-null for the life of the object. The
 * object never detaches or releases views, so keeping it alive keeps the whole tree reachable.
 */
public final class FragmentRemindersBinding implements ViewBinding {
  /**
   * The top of the tree, returned by getRoot. bind casts it to ScrollView. If a layout has another
   * root type and all earlier lookups pass, bind fails with a ClassCastException at that cast,
   * before any object is built.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The only field declared as EditText; every other text field here is declared as a plain
   * TextView.
   */
  @NonNull
  public final EditText activationCode;

  @NonNull
  public final TextView activationStatus;

  @NonNull
  public final TextView activationTitle;

  /**
   * First of many GlassButton fields. GlassButton is a project type, so the lookup in bind
   * succeeds only when the layout uses that class or a subclass at this id. Any other class fails
   * at the assignment with a ClassCastException.
   */
  @NonNull
  public final GlassButton btnActivate;

  @NonNull
  public final GlassButton btnAddWidget;

  @NonNull
  public final GlassButton btnAdhanCheck;

  @NonNull
  public final GlassButton btnChannelSound;

  @NonNull
  public final GlassButton btnCheckUpdate;

  @NonNull
  public final GlassButton btnContact;

  @NonNull
  public final GlassButton btnDeviceGuide;

  @NonNull
  public final GlassButton btnFollowEntry;

  @NonNull
  public final GlassButton btnFollowFacebook;

  @NonNull
  public final GlassButton btnFollowYoutube;

  @NonNull
  public final GlassButton btnLicenses;

  @NonNull
  public final GlassButton btnPickItems;

  @NonNull
  public final GlassButton btnPrayerSettings;

  @NonNull
  public final GlassButton btnPreviewAllVoices;

  @NonNull
  public final GlassButton btnPreviewDhikr;

  @NonNull
  public final GlassButton btnPreviewHamd;

  @NonNull
  public final GlassButton btnPreviewIstighfar;

  @NonNull
  public final GlassButton btnPreviewSalawat;

  @NonNull
  public final GlassButton btnSupport;

  @NonNull
  public final GlassButton btnVoiceTest;

  /**
   * Declared as LinearLayout, so code that adds or removes children through this field uses the
   * LinearLayout API. Changing the layout element to another container type means changing this
   * field, the constructor parameter and the local in bind together.
   */
  @NonNull
  public final LinearLayout categoriesContainer;

  /**
   * First of six platform CheckBox fields. This class sets no checked state and no listener, so a
   * caller sees whatever state the layout declares until it changes it.
   */
  @NonNull
  public final CheckBox checkDhikr;

  @NonNull
  public final CheckBox checkHamd;

  @NonNull
  public final CheckBox checkIstighfar;

  @NonNull
  public final CheckBox checkSalawat;

  @NonNull
  public final CheckBox checkTatarNight;

  @NonNull
  public final CheckBox checkVoiceLong;

  /**
   * FlowRadioGroup is a project type. The layout alone decides which RadioButton fields sit inside
   * this group or the other four groups. This class records each button and each group as
   * separate, unrelated fields.
   */
  @NonNull
  public final FlowRadioGroup fontGroup;

  @NonNull
  public final TextView hdrAdhkarReminders;

  @NonNull
  public final TextView hdrFont;

  @NonNull
  public final TextView hdrQuiet;

  @NonNull
  public final TextView hdrTheme;

  @NonNull
  public final FlowRadioGroup iqamaSoundGroup;

  /**
   * One of four jump buttons. This class wires no click handling to these or to any other button;
   * it only stores the references.
   */
  @NonNull
  public final GlassButton jumpCodes;

  @NonNull
  public final GlassButton jumpDnd;

  @NonNull
  public final GlassButton jumpQiyam;

  @NonNull
  public final GlassButton jumpQuiet;

  @NonNull
  public final TextView linkQiyamFajr;

  @NonNull
  public final FlowRadioGroup modeGroup;

  @NonNull
  public final TextView modeNote;

  @NonNull
  public final TextView modeTitle;

  @NonNull
  public final LinearLayout optionsGroup;

  @NonNull
  public final GlassButton prevIqama1;

  @NonNull
  public final GlassButton prevIqama2;

  @NonNull
  public final GlassButton prevIqama3;

  /**
   * quietFrom and quietTo are declared as GlassButton. This class stores no time or other value
   * for them, only the view references.
   */
  @NonNull
  public final GlassButton quietFrom;

  @NonNull
  public final GlassButton quietTo;

  /**
   * Radio fields named with a number keep those names exactly as their ids spell them. The class
   * attaches no numeric value to any of them.
   */
  @NonNull
  public final RadioButton radio120;

  @NonNull
  public final RadioButton radio180;

  @NonNull
  public final RadioButton radio360;

  @NonNull
  public final RadioButton radio60;

  @NonNull
  public final RadioButton radioFontAlmarai;

  @NonNull
  public final RadioButton radioFontCairo;

  @NonNull
  public final RadioButton radioFontHarmattan;

  @NonNull
  public final RadioButton radioFontPlex;

  @NonNull
  public final RadioButton radioFontRuqaa;

  @NonNull
  public final RadioButton radioFontScheherazade;

  @NonNull
  public final RadioButton radioFontTajawal;

  @NonNull
  public final RadioButton radioIqama1;

  @NonNull
  public final RadioButton radioIqama2;

  @NonNull
  public final RadioButton radioIqama3;

  @NonNull
  public final RadioButton radioModeDark;

  @NonNull
  public final RadioButton radioModeLight;

  @NonNull
  public final RadioButton radioModeSystem;

  @NonNull
  public final RadioButton radioRandom;

  @NonNull
  public final RadioButton radioSequence;

  @NonNull
  public final RadioButton radioTheme1;

  @NonNull
  public final RadioButton radioTheme2;

  @NonNull
  public final RadioButton radioTheme3;

  @NonNull
  public final RadioButton radioTheme4;

  @NonNull
  public final RadioButton radioTheme5;

  @NonNull
  public final RadioButton radioTheme6;

  @NonNull
  public final RadioButton radioTheme7;

  @NonNull
  public final RadioButton radioVibOff;

  @NonNull
  public final RadioButton radioVibRound;

  @NonNull
  public final RadioButton radioVibTap;

  /**
   * Declared as the Material checkbox rather than the platform CheckBox used by the other check
   * fields. The layout must use MaterialCheckBox or a subclass at this id for bind to succeed.
   */
  @NonNull
  public final MaterialCheckBox remoteEnabled;

  @NonNull
  public final LinearLayout remoteOwnerBox;

  @NonNull
  public final TextView remotePrivacy;

  @NonNull
  public final TextView remoteStatus;

  @NonNull
  public final TextView remoteTitle;

  /**
   * The sec fields mix two types: sec1, sec29, sec39 and sec53 are LinearLayout containers and the
   * rest are TextView. A field from this family cannot be treated as text without checking its
   * declared type.
   */
  @NonNull
  public final TextView sec0;

  @NonNull
  public final LinearLayout sec1;

  @NonNull
  public final TextView sec19;

  @NonNull
  public final TextView sec21;

  @NonNull
  public final TextView sec25;

  @NonNull
  public final TextView sec27;

  @NonNull
  public final LinearLayout sec29;

  @NonNull
  public final TextView sec30;

  @NonNull
  public final TextView sec32;

  @NonNull
  public final TextView sec34;

  @NonNull
  public final TextView sec36;

  @NonNull
  public final TextView sec37;

  @NonNull
  public final LinearLayout sec39;

  @NonNull
  public final TextView sec4;

  @NonNull
  public final TextView sec41;

  @NonNull
  public final TextView sec43;

  @NonNull
  public final TextView sec45;

  @NonNull
  public final TextView sec46;

  @NonNull
  public final TextView sec47;

  @NonNull
  public final TextView sec5;

  @NonNull
  public final TextView sec51;

  @NonNull
  public final TextView sec52;

  @NonNull
  public final LinearLayout sec53;

  @NonNull
  public final TextView sec54;

  @NonNull
  public final TextView sec56;

  @NonNull
  public final TextView sec6;

  /**
   * Refers to the very same object as rootView, not to a child. bind fills it by casting the root
   * instead of by an id lookup, so this field and getRoot() always return the same instance.
   */
  @NonNull
  public final ScrollView settingsScroll;

  /**
   * Twelve of the thirteen switch fields are MaterialSwitch. A layout change to any of them must
   * keep that class or a subclass, or bind fails at the matching assignment.
   */
  @NonNull
  public final MaterialSwitch switchAlertAdhan;

  @NonNull
  public final MaterialSwitch switchAlertSleep;

  @NonNull
  public final MaterialSwitch switchAlertSunrise;

  /**
   * Declared as the platform android.widget.Switch, unlike every other switch field. Code that
   * handles all switches the same way must go through a shared supertype such as CompoundButton.
   */
  @NonNull
  public final Switch switchAnnouncements;

  @NonNull
  public final MaterialSwitch switchEnable;

  @NonNull
  public final MaterialSwitch switchIqama;

  @NonNull
  public final MaterialSwitch switchMuteMedia;

  @NonNull
  public final MaterialSwitch switchPlayOverSilent;

  @NonNull
  public final MaterialSwitch switchReaderAuto;

  @NonNull
  public final MaterialSwitch switchTapAnywhere;

  @NonNull
  public final MaterialSwitch switchTimeMatched;

  @NonNull
  public final MaterialSwitch switchVoice;

  @NonNull
  public final MaterialSwitch switchWelcomeVoice;

  @NonNull
  public final TextView tatarState;

  @NonNull
  public final FlowRadioGroup themeGroup;

  @NonNull
  public final TextView txtPickSummary;

  @NonNull
  public final FlowRadioGroup vibrationGroup;

  @NonNull
  public final FlowRadioGroup voiceIntervalGroup;

  @NonNull
  public final TextView voiceIntervalHint;

  @NonNull
  public final LinearLayout voiceOptions;

  /**
   * The ten voiceRadio fields are declared and looked up in the text order of their ids, so 120
   * sits between 1 and 15. Code that needs numeric order must sort them itself.
   */
  @NonNull
  public final RadioButton voiceRadio1;

  @NonNull
  public final RadioButton voiceRadio120;

  @NonNull
  public final RadioButton voiceRadio15;

  @NonNull
  public final RadioButton voiceRadio180;

  @NonNull
  public final RadioButton voiceRadio2;

  @NonNull
  public final RadioButton voiceRadio3;

  @NonNull
  public final RadioButton voiceRadio30;

  @NonNull
  public final RadioButton voiceRadio360;

  @NonNull
  public final RadioButton voiceRadio5;

  @NonNull
  public final RadioButton voiceRadio60;

  /**
   * Material Slider; the last view bind looks up. Its value range and step come from the layout,
   * since this class sets neither.
   */
  @NonNull
  public final Slider volVoice;

  private FragmentRemindersBinding(@NonNull ScrollView rootView,
      @NonNull EditText activationCode, @NonNull TextView activationStatus,
      @NonNull TextView activationTitle, @NonNull GlassButton btnActivate,
      @NonNull GlassButton btnAddWidget, @NonNull GlassButton btnAdhanCheck,
      @NonNull GlassButton btnChannelSound, @NonNull GlassButton btnCheckUpdate,
      @NonNull GlassButton btnContact, @NonNull GlassButton btnDeviceGuide,
      @NonNull GlassButton btnFollowEntry, @NonNull GlassButton btnFollowFacebook,
      @NonNull GlassButton btnFollowYoutube, @NonNull GlassButton btnLicenses,
      @NonNull GlassButton btnPickItems, @NonNull GlassButton btnPrayerSettings,
      @NonNull GlassButton btnPreviewAllVoices, @NonNull GlassButton btnPreviewDhikr,
      @NonNull GlassButton btnPreviewHamd, @NonNull GlassButton btnPreviewIstighfar,
      @NonNull GlassButton btnPreviewSalawat, @NonNull GlassButton btnSupport,
      @NonNull GlassButton btnVoiceTest, @NonNull LinearLayout categoriesContainer,
      @NonNull CheckBox checkDhikr, @NonNull CheckBox checkHamd, @NonNull CheckBox checkIstighfar,
      @NonNull CheckBox checkSalawat, @NonNull CheckBox checkTatarNight,
      @NonNull CheckBox checkVoiceLong, @NonNull FlowRadioGroup fontGroup,
      @NonNull TextView hdrAdhkarReminders, @NonNull TextView hdrFont, @NonNull TextView hdrQuiet,
      @NonNull TextView hdrTheme, @NonNull FlowRadioGroup iqamaSoundGroup,
      @NonNull GlassButton jumpCodes, @NonNull GlassButton jumpDnd, @NonNull GlassButton jumpQiyam,
      @NonNull GlassButton jumpQuiet, @NonNull TextView linkQiyamFajr,
      @NonNull FlowRadioGroup modeGroup, @NonNull TextView modeNote, @NonNull TextView modeTitle,
      @NonNull LinearLayout optionsGroup, @NonNull GlassButton prevIqama1,
      @NonNull GlassButton prevIqama2, @NonNull GlassButton prevIqama3,
      @NonNull GlassButton quietFrom, @NonNull GlassButton quietTo, @NonNull RadioButton radio120,
      @NonNull RadioButton radio180, @NonNull RadioButton radio360, @NonNull RadioButton radio60,
      @NonNull RadioButton radioFontAlmarai, @NonNull RadioButton radioFontCairo,
      @NonNull RadioButton radioFontHarmattan, @NonNull RadioButton radioFontPlex,
      @NonNull RadioButton radioFontRuqaa, @NonNull RadioButton radioFontScheherazade,
      @NonNull RadioButton radioFontTajawal, @NonNull RadioButton radioIqama1,
      @NonNull RadioButton radioIqama2, @NonNull RadioButton radioIqama3,
      @NonNull RadioButton radioModeDark, @NonNull RadioButton radioModeLight,
      @NonNull RadioButton radioModeSystem, @NonNull RadioButton radioRandom,
      @NonNull RadioButton radioSequence, @NonNull RadioButton radioTheme1,
      @NonNull RadioButton radioTheme2, @NonNull RadioButton radioTheme3,
      @NonNull RadioButton radioTheme4, @NonNull RadioButton radioTheme5,
      @NonNull RadioButton radioTheme6, @NonNull RadioButton radioTheme7,
      @NonNull RadioButton radioVibOff, @NonNull RadioButton radioVibRound,
      @NonNull RadioButton radioVibTap, @NonNull MaterialCheckBox remoteEnabled,
      @NonNull LinearLayout remoteOwnerBox, @NonNull TextView remotePrivacy,
      @NonNull TextView remoteStatus, @NonNull TextView remoteTitle, @NonNull TextView sec0,
      @NonNull LinearLayout sec1, @NonNull TextView sec19, @NonNull TextView sec21,
      @NonNull TextView sec25, @NonNull TextView sec27, @NonNull LinearLayout sec29,
      @NonNull TextView sec30, @NonNull TextView sec32, @NonNull TextView sec34,
      @NonNull TextView sec36, @NonNull TextView sec37, @NonNull LinearLayout sec39,
      @NonNull TextView sec4, @NonNull TextView sec41, @NonNull TextView sec43,
      @NonNull TextView sec45, @NonNull TextView sec46, @NonNull TextView sec47,
      @NonNull TextView sec5, @NonNull TextView sec51, @NonNull TextView sec52,
      @NonNull LinearLayout sec53, @NonNull TextView sec54, @NonNull TextView sec56,
      @NonNull TextView sec6, @NonNull ScrollView settingsScroll,
      @NonNull MaterialSwitch switchAlertAdhan, @NonNull MaterialSwitch switchAlertSleep,
      @NonNull MaterialSwitch switchAlertSunrise, @NonNull Switch switchAnnouncements,
      @NonNull MaterialSwitch switchEnable, @NonNull MaterialSwitch switchIqama,
      @NonNull MaterialSwitch switchMuteMedia, @NonNull MaterialSwitch switchPlayOverSilent,
      @NonNull MaterialSwitch switchReaderAuto, @NonNull MaterialSwitch switchTapAnywhere,
      @NonNull MaterialSwitch switchTimeMatched, @NonNull MaterialSwitch switchVoice,
      @NonNull MaterialSwitch switchWelcomeVoice, @NonNull TextView tatarState,
      @NonNull FlowRadioGroup themeGroup, @NonNull TextView txtPickSummary,
      @NonNull FlowRadioGroup vibrationGroup, @NonNull FlowRadioGroup voiceIntervalGroup,
      @NonNull TextView voiceIntervalHint, @NonNull LinearLayout voiceOptions,
      @NonNull RadioButton voiceRadio1, @NonNull RadioButton voiceRadio120,
      @NonNull RadioButton voiceRadio15, @NonNull RadioButton voiceRadio180,
      @NonNull RadioButton voiceRadio2, @NonNull RadioButton voiceRadio3,
      @NonNull RadioButton voiceRadio30, @NonNull RadioButton voiceRadio360,
      @NonNull RadioButton voiceRadio5, @NonNull RadioButton voiceRadio60,
      @NonNull Slider volVoice) {
    // Each argument is stored as given, with no wrapping and no setup. The fields therefore alias
    // the live views in the inflated tree.
    this.rootView = rootView;
    this.activationCode = activationCode;
    this.activationStatus = activationStatus;
    this.activationTitle = activationTitle;
    this.btnActivate = btnActivate;
    this.btnAddWidget = btnAddWidget;
    this.btnAdhanCheck = btnAdhanCheck;
    this.btnChannelSound = btnChannelSound;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnContact = btnContact;
    this.btnDeviceGuide = btnDeviceGuide;
    this.btnFollowEntry = btnFollowEntry;
    this.btnFollowFacebook = btnFollowFacebook;
    this.btnFollowYoutube = btnFollowYoutube;
    this.btnLicenses = btnLicenses;
    this.btnPickItems = btnPickItems;
    this.btnPrayerSettings = btnPrayerSettings;
    this.btnPreviewAllVoices = btnPreviewAllVoices;
    this.btnPreviewDhikr = btnPreviewDhikr;
    this.btnPreviewHamd = btnPreviewHamd;
    this.btnPreviewIstighfar = btnPreviewIstighfar;
    this.btnPreviewSalawat = btnPreviewSalawat;
    this.btnSupport = btnSupport;
    this.btnVoiceTest = btnVoiceTest;
    this.categoriesContainer = categoriesContainer;
    this.checkDhikr = checkDhikr;
    this.checkHamd = checkHamd;
    this.checkIstighfar = checkIstighfar;
    this.checkSalawat = checkSalawat;
    this.checkTatarNight = checkTatarNight;
    this.checkVoiceLong = checkVoiceLong;
    this.fontGroup = fontGroup;
    this.hdrAdhkarReminders = hdrAdhkarReminders;
    this.hdrFont = hdrFont;
    this.hdrQuiet = hdrQuiet;
    this.hdrTheme = hdrTheme;
    this.iqamaSoundGroup = iqamaSoundGroup;
    this.jumpCodes = jumpCodes;
    this.jumpDnd = jumpDnd;
    this.jumpQiyam = jumpQiyam;
    this.jumpQuiet = jumpQuiet;
    this.linkQiyamFajr = linkQiyamFajr;
    this.modeGroup = modeGroup;
    this.modeNote = modeNote;
    this.modeTitle = modeTitle;
    this.optionsGroup = optionsGroup;
    this.prevIqama1 = prevIqama1;
    this.prevIqama2 = prevIqama2;
    this.prevIqama3 = prevIqama3;
    this.quietFrom = quietFrom;
    this.quietTo = quietTo;
    this.radio120 = radio120;
    this.radio180 = radio180;
    this.radio360 = radio360;
    this.radio60 = radio60;
    this.radioFontAlmarai = radioFontAlmarai;
    this.radioFontCairo = radioFontCairo;
    this.radioFontHarmattan = radioFontHarmattan;
    this.radioFontPlex = radioFontPlex;
    this.radioFontRuqaa = radioFontRuqaa;
    this.radioFontScheherazade = radioFontScheherazade;
    this.radioFontTajawal = radioFontTajawal;
    this.radioIqama1 = radioIqama1;
    this.radioIqama2 = radioIqama2;
    this.radioIqama3 = radioIqama3;
    this.radioModeDark = radioModeDark;
    this.radioModeLight = radioModeLight;
    this.radioModeSystem = radioModeSystem;
    this.radioRandom = radioRandom;
    this.radioSequence = radioSequence;
    this.radioTheme1 = radioTheme1;
    this.radioTheme2 = radioTheme2;
    this.radioTheme3 = radioTheme3;
    this.radioTheme4 = radioTheme4;
    this.radioTheme5 = radioTheme5;
    this.radioTheme6 = radioTheme6;
    this.radioTheme7 = radioTheme7;
    this.radioVibOff = radioVibOff;
    this.radioVibRound = radioVibRound;
    this.radioVibTap = radioVibTap;
    this.remoteEnabled = remoteEnabled;
    this.remoteOwnerBox = remoteOwnerBox;
    this.remotePrivacy = remotePrivacy;
    this.remoteStatus = remoteStatus;
    this.remoteTitle = remoteTitle;
    this.sec0 = sec0;
    this.sec1 = sec1;
    this.sec19 = sec19;
    this.sec21 = sec21;
    this.sec25 = sec25;
    this.sec27 = sec27;
    this.sec29 = sec29;
    this.sec30 = sec30;
    this.sec32 = sec32;
    this.sec34 = sec34;
    this.sec36 = sec36;
    this.sec37 = sec37;
    this.sec39 = sec39;
    this.sec4 = sec4;
    this.sec41 = sec41;
    this.sec43 = sec43;
    this.sec45 = sec45;
    this.sec46 = sec46;
    this.sec47 = sec47;
    this.sec5 = sec5;
    this.sec51 = sec51;
    this.sec52 = sec52;
    this.sec53 = sec53;
    this.sec54 = sec54;
    this.sec56 = sec56;
    this.sec6 = sec6;
    // In every instance built by bind, this argument and rootView are the same object.
    this.settingsScroll = settingsScroll;
    this.switchAlertAdhan = switchAlertAdhan;
    this.switchAlertSleep = switchAlertSleep;
    this.switchAlertSunrise = switchAlertSunrise;
    this.switchAnnouncements = switchAnnouncements;
    this.switchEnable = switchEnable;
    this.switchIqama = switchIqama;
    this.switchMuteMedia = switchMuteMedia;
    this.switchPlayOverSilent = switchPlayOverSilent;
    this.switchReaderAuto = switchReaderAuto;
    this.switchTapAnywhere = switchTapAnywhere;
    this.switchTimeMatched = switchTimeMatched;
    this.switchVoice = switchVoice;
    this.switchWelcomeVoice = switchWelcomeVoice;
    this.tatarState = tatarState;
    this.themeGroup = themeGroup;
    this.txtPickSummary = txtPickSummary;
    this.vibrationGroup = vibrationGroup;
    this.voiceIntervalGroup = voiceIntervalGroup;
    this.voiceIntervalHint = voiceIntervalHint;
    this.voiceOptions = voiceOptions;
    this.voiceRadio1 = voiceRadio1;
    this.voiceRadio120 = voiceRadio120;
    this.voiceRadio15 = voiceRadio15;
    this.voiceRadio180 = voiceRadio180;
    this.voiceRadio2 = voiceRadio2;
    this.voiceRadio3 = voiceRadio3;
    this.voiceRadio30 = voiceRadio30;
    this.voiceRadio360 = voiceRadio360;
    this.voiceRadio5 = voiceRadio5;
    this.voiceRadio60 = voiceRadio60;
    // The order of these stores has no effect: each writes a separate final field, and none reads
    // another.
    this.volVoice = volVoice;
  }

  /**
   * Satisfies ViewBinding with the return type narrowed to ScrollView, which Java allows for an
   * overriding method. Callers get the root without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    // For a binding made by inflate without attaching, this is a tree not yet added to any parent.
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching. Layout parameters declared on the layout's root
   * are therefore not resolved against any container. Use the three-argument form when a parent is
   * known.
   */
  @NonNull
  public static FragmentRemindersBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates instead of repeating the inflate-then-bind steps, so both entry points share the
    // same lookup and failure behavior.
    return inflate(inflater, null, false);
  }

  /**
   * Builds a fresh tree on every call. Calling it twice gives two independent trees and two
   * bindings, neither aware of the other.
   */
  @NonNull
  public static FragmentRemindersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false as the attach flag, even when attachToParent is true. The parent is used
    // only to produce matching layout parameters, and attaching is done by hand below. Passing
    // true here would make inflate return the parent instead of the new root, and bind would then
    // search the wrong tree.
    View root = inflater.inflate(R.layout.fragment_reminders, parent, false);
    // Attaching happens before bind, so a failed lookup in bind leaves the new tree already added
    // to the parent. A caller that passes true must also pass a non-null parent, because addView
    // is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binds the new root, not the parent. Lookups therefore stay inside this layout even when the
    // parent holds other views with the same ids.
    return bind(root);
  }

  /**
   * Works on any tree whose root is a ScrollView containing views with all the listed ids, whether
   * it came from inflate or elsewhere. Lookups run in a fixed order and stop at the first absence.
   * Views are found only below the root, so if two descendants share an id, the field gets
   * whichever one the search meets first.
   */
  @NonNull
  public static FragmentRemindersBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up. It is written just before each search, so if that
    // search fails, the code after the block can still name the id that had no view.
    int id;
    // The labeled block is a single exit for every failure. Each break jumps past the successful
    // return straight to the exception, so no failure path can build a partly filled object.
    missingId: {
      // Example: if the layout has no activation_code, id is R.id.activation_code at this point.
      // The check below breaks out at once, and the exception names that entry without any later
      // lookup running.
      id = R.id.activation_code;
      // The result type is inferred from the local. A view of another class at this id fails at
      // this assignment with a ClassCastException, not with the missing-view exception. If the
      // root is not a ViewGroup, the search returns null and this first check fails, naming
      // activation_code even when the layout defines it.
      EditText activationCode = ViewBindings.findChildViewById(rootView, id);
      if (activationCode == null) {
        break missingId;
      }

      id = R.id.activation_status;
      TextView activationStatus = ViewBindings.findChildViewById(rootView, id);
      if (activationStatus == null) {
        break missingId;
      }

      id = R.id.activation_title;
      TextView activationTitle = ViewBindings.findChildViewById(rootView, id);
      if (activationTitle == null) {
        break missingId;
      }

      id = R.id.btn_activate;
      GlassButton btnActivate = ViewBindings.findChildViewById(rootView, id);
      if (btnActivate == null) {
        break missingId;
      }

      id = R.id.btn_add_widget;
      GlassButton btnAddWidget = ViewBindings.findChildViewById(rootView, id);
      if (btnAddWidget == null) {
        break missingId;
      }

      id = R.id.btn_adhan_check;
      GlassButton btnAdhanCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnAdhanCheck == null) {
        break missingId;
      }

      id = R.id.btn_channel_sound;
      GlassButton btnChannelSound = ViewBindings.findChildViewById(rootView, id);
      if (btnChannelSound == null) {
        break missingId;
      }

      id = R.id.btn_check_update;
      GlassButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btn_contact;
      GlassButton btnContact = ViewBindings.findChildViewById(rootView, id);
      if (btnContact == null) {
        break missingId;
      }

      id = R.id.btn_device_guide;
      GlassButton btnDeviceGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnDeviceGuide == null) {
        break missingId;
      }

      id = R.id.btn_follow_entry;
      GlassButton btnFollowEntry = ViewBindings.findChildViewById(rootView, id);
      if (btnFollowEntry == null) {
        break missingId;
      }

      id = R.id.btn_follow_facebook;
      GlassButton btnFollowFacebook = ViewBindings.findChildViewById(rootView, id);
      if (btnFollowFacebook == null) {
        break missingId;
      }

      id = R.id.btn_follow_youtube;
      GlassButton btnFollowYoutube = ViewBindings.findChildViewById(rootView, id);
      if (btnFollowYoutube == null) {
        break missingId;
      }

      id = R.id.btn_licenses;
      GlassButton btnLicenses = ViewBindings.findChildViewById(rootView, id);
      if (btnLicenses == null) {
        break missingId;
      }

      id = R.id.btn_pick_items;
      GlassButton btnPickItems = ViewBindings.findChildViewById(rootView, id);
      if (btnPickItems == null) {
        break missingId;
      }

      id = R.id.btn_prayer_settings;
      GlassButton btnPrayerSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnPrayerSettings == null) {
        break missingId;
      }

      id = R.id.btn_preview_all_voices;
      GlassButton btnPreviewAllVoices = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewAllVoices == null) {
        break missingId;
      }

      id = R.id.btn_preview_dhikr;
      GlassButton btnPreviewDhikr = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewDhikr == null) {
        break missingId;
      }

      id = R.id.btn_preview_hamd;
      GlassButton btnPreviewHamd = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewHamd == null) {
        break missingId;
      }

      id = R.id.btn_preview_istighfar;
      GlassButton btnPreviewIstighfar = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewIstighfar == null) {
        break missingId;
      }

      id = R.id.btn_preview_salawat;
      GlassButton btnPreviewSalawat = ViewBindings.findChildViewById(rootView, id);
      if (btnPreviewSalawat == null) {
        break missingId;
      }

      id = R.id.btn_support;
      GlassButton btnSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport == null) {
        break missingId;
      }

      id = R.id.btn_voice_test;
      GlassButton btnVoiceTest = ViewBindings.findChildViewById(rootView, id);
      if (btnVoiceTest == null) {
        break missingId;
      }

      // The search looks only below the root, so an id placed on the root itself would never be
      // found here. The root is taken separately further down.
      id = R.id.categories_container;
      LinearLayout categoriesContainer = ViewBindings.findChildViewById(rootView, id);
      if (categoriesContainer == null) {
        break missingId;
      }

      id = R.id.check_dhikr;
      CheckBox checkDhikr = ViewBindings.findChildViewById(rootView, id);
      if (checkDhikr == null) {
        break missingId;
      }

      id = R.id.check_hamd;
      CheckBox checkHamd = ViewBindings.findChildViewById(rootView, id);
      if (checkHamd == null) {
        break missingId;
      }

      id = R.id.check_istighfar;
      CheckBox checkIstighfar = ViewBindings.findChildViewById(rootView, id);
      if (checkIstighfar == null) {
        break missingId;
      }

      id = R.id.check_salawat;
      CheckBox checkSalawat = ViewBindings.findChildViewById(rootView, id);
      if (checkSalawat == null) {
        break missingId;
      }

      id = R.id.check_tatar_night;
      CheckBox checkTatarNight = ViewBindings.findChildViewById(rootView, id);
      if (checkTatarNight == null) {
        break missingId;
      }

      id = R.id.check_voice_long;
      CheckBox checkVoiceLong = ViewBindings.findChildViewById(rootView, id);
      if (checkVoiceLong == null) {
        break missingId;
      }

      // Groups are looked up like any other view. Their buttons are looked up separately by their
      // own ids, so a button found later need not be inside this group.
      id = R.id.font_group;
      FlowRadioGroup fontGroup = ViewBindings.findChildViewById(rootView, id);
      if (fontGroup == null) {
        break missingId;
      }

      id = R.id.hdr_adhkar_reminders;
      TextView hdrAdhkarReminders = ViewBindings.findChildViewById(rootView, id);
      if (hdrAdhkarReminders == null) {
        break missingId;
      }

      id = R.id.hdr_font;
      TextView hdrFont = ViewBindings.findChildViewById(rootView, id);
      if (hdrFont == null) {
        break missingId;
      }

      id = R.id.hdr_quiet;
      TextView hdrQuiet = ViewBindings.findChildViewById(rootView, id);
      if (hdrQuiet == null) {
        break missingId;
      }

      id = R.id.hdr_theme;
      TextView hdrTheme = ViewBindings.findChildViewById(rootView, id);
      if (hdrTheme == null) {
        break missingId;
      }

      id = R.id.iqama_sound_group;
      FlowRadioGroup iqamaSoundGroup = ViewBindings.findChildViewById(rootView, id);
      if (iqamaSoundGroup == null) {
        break missingId;
      }

      id = R.id.jump_codes;
      GlassButton jumpCodes = ViewBindings.findChildViewById(rootView, id);
      if (jumpCodes == null) {
        break missingId;
      }

      id = R.id.jump_dnd;
      GlassButton jumpDnd = ViewBindings.findChildViewById(rootView, id);
      if (jumpDnd == null) {
        break missingId;
      }

      id = R.id.jump_qiyam;
      GlassButton jumpQiyam = ViewBindings.findChildViewById(rootView, id);
      if (jumpQiyam == null) {
        break missingId;
      }

      id = R.id.jump_quiet;
      GlassButton jumpQuiet = ViewBindings.findChildViewById(rootView, id);
      if (jumpQuiet == null) {
        break missingId;
      }

      id = R.id.link_qiyam_fajr;
      TextView linkQiyamFajr = ViewBindings.findChildViewById(rootView, id);
      if (linkQiyamFajr == null) {
        break missingId;
      }

      id = R.id.mode_group;
      FlowRadioGroup modeGroup = ViewBindings.findChildViewById(rootView, id);
      if (modeGroup == null) {
        break missingId;
      }

      id = R.id.mode_note;
      TextView modeNote = ViewBindings.findChildViewById(rootView, id);
      if (modeNote == null) {
        break missingId;
      }

      id = R.id.mode_title;
      TextView modeTitle = ViewBindings.findChildViewById(rootView, id);
      if (modeTitle == null) {
        break missingId;
      }

      id = R.id.options_group;
      LinearLayout optionsGroup = ViewBindings.findChildViewById(rootView, id);
      if (optionsGroup == null) {
        break missingId;
      }

      id = R.id.prev_iqama_1;
      GlassButton prevIqama1 = ViewBindings.findChildViewById(rootView, id);
      if (prevIqama1 == null) {
        break missingId;
      }

      id = R.id.prev_iqama_2;
      GlassButton prevIqama2 = ViewBindings.findChildViewById(rootView, id);
      if (prevIqama2 == null) {
        break missingId;
      }

      id = R.id.prev_iqama_3;
      GlassButton prevIqama3 = ViewBindings.findChildViewById(rootView, id);
      if (prevIqama3 == null) {
        break missingId;
      }

      id = R.id.quiet_from;
      GlassButton quietFrom = ViewBindings.findChildViewById(rootView, id);
      if (quietFrom == null) {
        break missingId;
      }

      id = R.id.quiet_to;
      GlassButton quietTo = ViewBindings.findChildViewById(rootView, id);
      if (quietTo == null) {
        break missingId;
      }

      // Lookups follow the text order of the ids, which is why radio_120 is searched before
      // radio_60. This order matters only for which id the exception names. With both radio_60 and
      // radio_120 absent, the message names radio_120.
      id = R.id.radio_120;
      RadioButton radio120 = ViewBindings.findChildViewById(rootView, id);
      if (radio120 == null) {
        break missingId;
      }

      id = R.id.radio_180;
      RadioButton radio180 = ViewBindings.findChildViewById(rootView, id);
      if (radio180 == null) {
        break missingId;
      }

      id = R.id.radio_360;
      RadioButton radio360 = ViewBindings.findChildViewById(rootView, id);
      if (radio360 == null) {
        break missingId;
      }

      id = R.id.radio_60;
      RadioButton radio60 = ViewBindings.findChildViewById(rootView, id);
      if (radio60 == null) {
        break missingId;
      }

      id = R.id.radio_font_almarai;
      RadioButton radioFontAlmarai = ViewBindings.findChildViewById(rootView, id);
      if (radioFontAlmarai == null) {
        break missingId;
      }

      id = R.id.radio_font_cairo;
      RadioButton radioFontCairo = ViewBindings.findChildViewById(rootView, id);
      if (radioFontCairo == null) {
        break missingId;
      }

      id = R.id.radio_font_harmattan;
      RadioButton radioFontHarmattan = ViewBindings.findChildViewById(rootView, id);
      if (radioFontHarmattan == null) {
        break missingId;
      }

      id = R.id.radio_font_plex;
      RadioButton radioFontPlex = ViewBindings.findChildViewById(rootView, id);
      if (radioFontPlex == null) {
        break missingId;
      }

      id = R.id.radio_font_ruqaa;
      RadioButton radioFontRuqaa = ViewBindings.findChildViewById(rootView, id);
      if (radioFontRuqaa == null) {
        break missingId;
      }

      id = R.id.radio_font_scheherazade;
      RadioButton radioFontScheherazade = ViewBindings.findChildViewById(rootView, id);
      if (radioFontScheherazade == null) {
        break missingId;
      }

      id = R.id.radio_font_tajawal;
      RadioButton radioFontTajawal = ViewBindings.findChildViewById(rootView, id);
      if (radioFontTajawal == null) {
        break missingId;
      }

      // The three iqama radio buttons come after the font buttons and before the mode buttons,
      // matching id text order. The matching prev_iqama buttons were found earlier, among the p
      // ids.
      id = R.id.radio_iqama_1;
      RadioButton radioIqama1 = ViewBindings.findChildViewById(rootView, id);
      if (radioIqama1 == null) {
        break missingId;
      }

      id = R.id.radio_iqama_2;
      RadioButton radioIqama2 = ViewBindings.findChildViewById(rootView, id);
      if (radioIqama2 == null) {
        break missingId;
      }

      id = R.id.radio_iqama_3;
      RadioButton radioIqama3 = ViewBindings.findChildViewById(rootView, id);
      if (radioIqama3 == null) {
        break missingId;
      }

      id = R.id.radio_mode_dark;
      RadioButton radioModeDark = ViewBindings.findChildViewById(rootView, id);
      if (radioModeDark == null) {
        break missingId;
      }

      id = R.id.radio_mode_light;
      RadioButton radioModeLight = ViewBindings.findChildViewById(rootView, id);
      if (radioModeLight == null) {
        break missingId;
      }

      id = R.id.radio_mode_system;
      RadioButton radioModeSystem = ViewBindings.findChildViewById(rootView, id);
      if (radioModeSystem == null) {
        break missingId;
      }

      id = R.id.radio_random;
      RadioButton radioRandom = ViewBindings.findChildViewById(rootView, id);
      if (radioRandom == null) {
        break missingId;
      }

      id = R.id.radio_sequence;
      RadioButton radioSequence = ViewBindings.findChildViewById(rootView, id);
      if (radioSequence == null) {
        break missingId;
      }

      // Seven theme buttons are looked up one by one. A new button in the layout adds nothing here
      // until it has its own field, constructor parameter, lookup and place in the constructor
      // call.
      id = R.id.radio_theme_1;
      RadioButton radioTheme1 = ViewBindings.findChildViewById(rootView, id);
      if (radioTheme1 == null) {
        break missingId;
      }

      id = R.id.radio_theme_2;
      RadioButton radioTheme2 = ViewBindings.findChildViewById(rootView, id);
      if (radioTheme2 == null) {
        break missingId;
      }

      id = R.id.radio_theme_3;
      RadioButton radioTheme3 = ViewBindings.findChildViewById(rootView, id);
      if (radioTheme3 == null) {
        break missingId;
      }

      id = R.id.radio_theme_4;
      RadioButton radioTheme4 = ViewBindings.findChildViewById(rootView, id);
      if (radioTheme4 == null) {
        break missingId;
      }

      id = R.id.radio_theme_5;
      RadioButton radioTheme5 = ViewBindings.findChildViewById(rootView, id);
      if (radioTheme5 == null) {
        break missingId;
      }

      id = R.id.radio_theme_6;
      RadioButton radioTheme6 = ViewBindings.findChildViewById(rootView, id);
      if (radioTheme6 == null) {
        break missingId;
      }

      id = R.id.radio_theme_7;
      RadioButton radioTheme7 = ViewBindings.findChildViewById(rootView, id);
      if (radioTheme7 == null) {
        break missingId;
      }

      id = R.id.radio_vib_off;
      RadioButton radioVibOff = ViewBindings.findChildViewById(rootView, id);
      if (radioVibOff == null) {
        break missingId;
      }

      id = R.id.radio_vib_round;
      RadioButton radioVibRound = ViewBindings.findChildViewById(rootView, id);
      if (radioVibRound == null) {
        break missingId;
      }

      id = R.id.radio_vib_tap;
      RadioButton radioVibTap = ViewBindings.findChildViewById(rootView, id);
      if (radioVibTap == null) {
        break missingId;
      }

      // A MaterialCheckBox is required here. A plain CheckBox at this id would fail the
      // assignment, even though the other check lookups accept one.
      id = R.id.remote_enabled;
      MaterialCheckBox remoteEnabled = ViewBindings.findChildViewById(rootView, id);
      if (remoteEnabled == null) {
        break missingId;
      }

      id = R.id.remote_owner_box;
      LinearLayout remoteOwnerBox = ViewBindings.findChildViewById(rootView, id);
      if (remoteOwnerBox == null) {
        break missingId;
      }

      id = R.id.remote_privacy;
      TextView remotePrivacy = ViewBindings.findChildViewById(rootView, id);
      if (remotePrivacy == null) {
        break missingId;
      }

      id = R.id.remote_status;
      TextView remoteStatus = ViewBindings.findChildViewById(rootView, id);
      if (remoteStatus == null) {
        break missingId;
      }

      id = R.id.remote_title;
      TextView remoteTitle = ViewBindings.findChildViewById(rootView, id);
      if (remoteTitle == null) {
        break missingId;
      }

      // The sec ids are searched in text order, so their reporting order is not their numeric
      // order.
      id = R.id.sec_0;
      TextView sec0 = ViewBindings.findChildViewById(rootView, id);
      if (sec0 == null) {
        break missingId;
      }

      id = R.id.sec_1;
      LinearLayout sec1 = ViewBindings.findChildViewById(rootView, id);
      if (sec1 == null) {
        break missingId;
      }

      // sec_19 comes right after sec_1, and sec_4 comes only after sec_39. With both sec_4 and
      // sec_19 absent, the message names sec_19.
      id = R.id.sec_19;
      TextView sec19 = ViewBindings.findChildViewById(rootView, id);
      if (sec19 == null) {
        break missingId;
      }

      id = R.id.sec_21;
      TextView sec21 = ViewBindings.findChildViewById(rootView, id);
      if (sec21 == null) {
        break missingId;
      }

      id = R.id.sec_25;
      TextView sec25 = ViewBindings.findChildViewById(rootView, id);
      if (sec25 == null) {
        break missingId;
      }

      id = R.id.sec_27;
      TextView sec27 = ViewBindings.findChildViewById(rootView, id);
      if (sec27 == null) {
        break missingId;
      }

      id = R.id.sec_29;
      LinearLayout sec29 = ViewBindings.findChildViewById(rootView, id);
      if (sec29 == null) {
        break missingId;
      }

      id = R.id.sec_30;
      TextView sec30 = ViewBindings.findChildViewById(rootView, id);
      if (sec30 == null) {
        break missingId;
      }

      id = R.id.sec_32;
      TextView sec32 = ViewBindings.findChildViewById(rootView, id);
      if (sec32 == null) {
        break missingId;
      }

      id = R.id.sec_34;
      TextView sec34 = ViewBindings.findChildViewById(rootView, id);
      if (sec34 == null) {
        break missingId;
      }

      id = R.id.sec_36;
      TextView sec36 = ViewBindings.findChildViewById(rootView, id);
      if (sec36 == null) {
        break missingId;
      }

      id = R.id.sec_37;
      TextView sec37 = ViewBindings.findChildViewById(rootView, id);
      if (sec37 == null) {
        break missingId;
      }

      id = R.id.sec_39;
      LinearLayout sec39 = ViewBindings.findChildViewById(rootView, id);
      if (sec39 == null) {
        break missingId;
      }

      id = R.id.sec_4;
      TextView sec4 = ViewBindings.findChildViewById(rootView, id);
      if (sec4 == null) {
        break missingId;
      }

      id = R.id.sec_41;
      TextView sec41 = ViewBindings.findChildViewById(rootView, id);
      if (sec41 == null) {
        break missingId;
      }

      id = R.id.sec_43;
      TextView sec43 = ViewBindings.findChildViewById(rootView, id);
      if (sec43 == null) {
        break missingId;
      }

      id = R.id.sec_45;
      TextView sec45 = ViewBindings.findChildViewById(rootView, id);
      if (sec45 == null) {
        break missingId;
      }

      id = R.id.sec_46;
      TextView sec46 = ViewBindings.findChildViewById(rootView, id);
      if (sec46 == null) {
        break missingId;
      }

      id = R.id.sec_47;
      TextView sec47 = ViewBindings.findChildViewById(rootView, id);
      if (sec47 == null) {
        break missingId;
      }

      id = R.id.sec_5;
      TextView sec5 = ViewBindings.findChildViewById(rootView, id);
      if (sec5 == null) {
        break missingId;
      }

      id = R.id.sec_51;
      TextView sec51 = ViewBindings.findChildViewById(rootView, id);
      if (sec51 == null) {
        break missingId;
      }

      id = R.id.sec_52;
      TextView sec52 = ViewBindings.findChildViewById(rootView, id);
      if (sec52 == null) {
        break missingId;
      }

      id = R.id.sec_53;
      LinearLayout sec53 = ViewBindings.findChildViewById(rootView, id);
      if (sec53 == null) {
        break missingId;
      }

      id = R.id.sec_54;
      TextView sec54 = ViewBindings.findChildViewById(rootView, id);
      if (sec54 == null) {
        break missingId;
      }

      id = R.id.sec_56;
      TextView sec56 = ViewBindings.findChildViewById(rootView, id);
      if (sec56 == null) {
        break missingId;
      }

      // sec_6 is the last sec id in text order. It is therefore the sec lookup reported only when
      // every other sec view was found.
      id = R.id.sec_6;
      TextView sec6 = ViewBindings.findChildViewById(rootView, id);
      if (sec6 == null) {
        break missingId;
      }

      // Not a search: the root is cast directly, because the child search never examines the root
      // itself. If every earlier lookup succeeded but the root is not a ScrollView, this line
      // throws a ClassCastException rather than the missing-view exception.
      ScrollView settingsScroll = (ScrollView) rootView;

      // Switch lookups resume after the root cast. The cast does not touch id, so a failure here
      // still reports the switch being searched.
      id = R.id.switch_alert_adhan;
      MaterialSwitch switchAlertAdhan = ViewBindings.findChildViewById(rootView, id);
      if (switchAlertAdhan == null) {
        break missingId;
      }

      id = R.id.switch_alert_sleep;
      MaterialSwitch switchAlertSleep = ViewBindings.findChildViewById(rootView, id);
      if (switchAlertSleep == null) {
        break missingId;
      }

      id = R.id.switch_alert_sunrise;
      MaterialSwitch switchAlertSunrise = ViewBindings.findChildViewById(rootView, id);
      if (switchAlertSunrise == null) {
        break missingId;
      }

      // The only platform Switch in the binding. The declared type has to match here as well, so a
      // MaterialSwitch at this id would fail the assignment.
      id = R.id.switch_announcements;
      Switch switchAnnouncements = ViewBindings.findChildViewById(rootView, id);
      if (switchAnnouncements == null) {
        break missingId;
      }

      id = R.id.switch_enable;
      MaterialSwitch switchEnable = ViewBindings.findChildViewById(rootView, id);
      if (switchEnable == null) {
        break missingId;
      }

      id = R.id.switch_iqama;
      MaterialSwitch switchIqama = ViewBindings.findChildViewById(rootView, id);
      if (switchIqama == null) {
        break missingId;
      }

      id = R.id.switch_mute_media;
      MaterialSwitch switchMuteMedia = ViewBindings.findChildViewById(rootView, id);
      if (switchMuteMedia == null) {
        break missingId;
      }

      id = R.id.switch_play_over_silent;
      MaterialSwitch switchPlayOverSilent = ViewBindings.findChildViewById(rootView, id);
      if (switchPlayOverSilent == null) {
        break missingId;
      }

      id = R.id.switch_reader_auto;
      MaterialSwitch switchReaderAuto = ViewBindings.findChildViewById(rootView, id);
      if (switchReaderAuto == null) {
        break missingId;
      }

      id = R.id.switch_tap_anywhere;
      MaterialSwitch switchTapAnywhere = ViewBindings.findChildViewById(rootView, id);
      if (switchTapAnywhere == null) {
        break missingId;
      }

      id = R.id.switch_time_matched;
      MaterialSwitch switchTimeMatched = ViewBindings.findChildViewById(rootView, id);
      if (switchTimeMatched == null) {
        break missingId;
      }

      id = R.id.switch_voice;
      MaterialSwitch switchVoice = ViewBindings.findChildViewById(rootView, id);
      if (switchVoice == null) {
        break missingId;
      }

      id = R.id.switch_welcome_voice;
      MaterialSwitch switchWelcomeVoice = ViewBindings.findChildViewById(rootView, id);
      if (switchWelcomeVoice == null) {
        break missingId;
      }

      id = R.id.tatar_state;
      TextView tatarState = ViewBindings.findChildViewById(rootView, id);
      if (tatarState == null) {
        break missingId;
      }

      id = R.id.theme_group;
      FlowRadioGroup themeGroup = ViewBindings.findChildViewById(rootView, id);
      if (themeGroup == null) {
        break missingId;
      }

      id = R.id.txt_pick_summary;
      TextView txtPickSummary = ViewBindings.findChildViewById(rootView, id);
      if (txtPickSummary == null) {
        break missingId;
      }

      id = R.id.vibration_group;
      FlowRadioGroup vibrationGroup = ViewBindings.findChildViewById(rootView, id);
      if (vibrationGroup == null) {
        break missingId;
      }

      id = R.id.voice_interval_group;
      FlowRadioGroup voiceIntervalGroup = ViewBindings.findChildViewById(rootView, id);
      if (voiceIntervalGroup == null) {
        break missingId;
      }

      id = R.id.voice_interval_hint;
      TextView voiceIntervalHint = ViewBindings.findChildViewById(rootView, id);
      if (voiceIntervalHint == null) {
        break missingId;
      }

      id = R.id.voice_options;
      LinearLayout voiceOptions = ViewBindings.findChildViewById(rootView, id);
      if (voiceOptions == null) {
        break missingId;
      }

      // Voice radio ids are searched in text order: 1, 120, 15, 180, 2, 3, 30, 360, 5, 60. When
      // several are absent, the earliest in that sequence is the one named.
      id = R.id.voice_radio_1;
      RadioButton voiceRadio1 = ViewBindings.findChildViewById(rootView, id);
      if (voiceRadio1 == null) {
        break missingId;
      }

      id = R.id.voice_radio_120;
      RadioButton voiceRadio120 = ViewBindings.findChildViewById(rootView, id);
      if (voiceRadio120 == null) {
        break missingId;
      }

      id = R.id.voice_radio_15;
      RadioButton voiceRadio15 = ViewBindings.findChildViewById(rootView, id);
      if (voiceRadio15 == null) {
        break missingId;
      }

      id = R.id.voice_radio_180;
      RadioButton voiceRadio180 = ViewBindings.findChildViewById(rootView, id);
      if (voiceRadio180 == null) {
        break missingId;
      }

      id = R.id.voice_radio_2;
      RadioButton voiceRadio2 = ViewBindings.findChildViewById(rootView, id);
      if (voiceRadio2 == null) {
        break missingId;
      }

      id = R.id.voice_radio_3;
      RadioButton voiceRadio3 = ViewBindings.findChildViewById(rootView, id);
      if (voiceRadio3 == null) {
        break missingId;
      }

      id = R.id.voice_radio_30;
      RadioButton voiceRadio30 = ViewBindings.findChildViewById(rootView, id);
      if (voiceRadio30 == null) {
        break missingId;
      }

      id = R.id.voice_radio_360;
      RadioButton voiceRadio360 = ViewBindings.findChildViewById(rootView, id);
      if (voiceRadio360 == null) {
        break missingId;
      }

      id = R.id.voice_radio_5;
      RadioButton voiceRadio5 = ViewBindings.findChildViewById(rootView, id);
      if (voiceRadio5 == null) {
        break missingId;
      }

      id = R.id.voice_radio_60;
      RadioButton voiceRadio60 = ViewBindings.findChildViewById(rootView, id);
      if (voiceRadio60 == null) {
        break missingId;
      }

      // The last lookup. Reaching the return below means every view in the list was found.
      id = R.id.vol_voice;
      Slider volVoice = ViewBindings.findChildViewById(rootView, id);
      if (volVoice == null) {
        break missingId;
      }

      // The root is cast again for the first argument. The settingsScroll cast has already
      // succeeded, so this one cannot fail, and both arguments are the same object.
      return new FragmentRemindersBinding((ScrollView) rootView, activationCode, activationStatus,
          activationTitle, btnActivate, btnAddWidget, btnAdhanCheck, btnChannelSound,
          btnCheckUpdate, btnContact, btnDeviceGuide, btnFollowEntry, btnFollowFacebook,
          btnFollowYoutube, btnLicenses, btnPickItems, btnPrayerSettings, btnPreviewAllVoices,
          btnPreviewDhikr, btnPreviewHamd, btnPreviewIstighfar, btnPreviewSalawat, btnSupport,
          btnVoiceTest, categoriesContainer, checkDhikr, checkHamd, checkIstighfar, checkSalawat,
          checkTatarNight, checkVoiceLong, fontGroup, hdrAdhkarReminders, hdrFont, hdrQuiet,
          hdrTheme, iqamaSoundGroup, jumpCodes, jumpDnd, jumpQiyam, jumpQuiet, linkQiyamFajr,
          modeGroup, modeNote, modeTitle, optionsGroup, prevIqama1, prevIqama2, prevIqama3,
          quietFrom, quietTo, radio120, radio180, radio360, radio60, radioFontAlmarai,
          radioFontCairo, radioFontHarmattan, radioFontPlex, radioFontRuqaa, radioFontScheherazade,
          radioFontTajawal, radioIqama1, radioIqama2, radioIqama3, radioModeDark, radioModeLight,
          radioModeSystem, radioRandom, radioSequence, radioTheme1, radioTheme2, radioTheme3,
          radioTheme4, radioTheme5, radioTheme6, radioTheme7, radioVibOff, radioVibRound,
          radioVibTap, remoteEnabled, remoteOwnerBox, remotePrivacy, remoteStatus, remoteTitle,
          sec0, sec1, sec19, sec21, sec25, sec27, sec29, sec30, sec32, sec34, sec36, sec37, sec39,
          sec4, sec41, sec43, sec45, sec46, sec47, sec5, sec51, sec52, sec53, sec54, sec56, sec6,
          settingsScroll, switchAlertAdhan, switchAlertSleep, switchAlertSunrise, switchAnnouncements,
          switchEnable, switchIqama, switchMuteMedia, switchPlayOverSilent, switchReaderAuto,
          switchTapAnywhere, switchTimeMatched, switchVoice, switchWelcomeVoice, tatarState,
          themeGroup, txtPickSummary, vibrationGroup, voiceIntervalGroup, voiceIntervalHint,
          voiceOptions, voiceRadio1, voiceRadio120, voiceRadio15, voiceRadio180, voiceRadio2,
          voiceRadio3, voiceRadio30, voiceRadio360, voiceRadio5, voiceRadio60, volVoice);
    }
    // Runs only after a break, with id holding the first id that had no view. getResourceName
    // turns it into the package:type/entry form, for example ending in id/check_hamd when that
    // view is absent. It throws Resources.NotFoundException if the id has no resource name.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so the @NonNull return of bind and of both inflate methods
    // always holds. Callers see the failure at bind time rather than on first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
