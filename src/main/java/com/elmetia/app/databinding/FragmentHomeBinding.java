/*
 * Holds direct references to the views of the home screen layout, so callers read fields instead
 * of searching by id. An instance comes from one of the two inflate overloads or from bind, and
 * both inflate overloads end in bind. bind looks up each required id under the given root and
 * passes all the results to the private constructor in a single call. A binding is only built once
 * every lookup has succeeded, so each public field is non-null once you hold an instance. The root
 * view is a ScrollView and also serves as the homeScroll field. If any id is absent, bind throws
 * rather than returning a partial binding.
 */
package com.elmetia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmetia.app.R;
import com.elmetia.app.ui.GlassButton;
import com.elmetia.app.ui.SevenSegClockView;
import com.elmetia.app.ui.WeatherIconView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

/**
 * Every field is final and set once in the constructor, so a binding stays tied to the view tree
 * it was built from. Inflating again yields a new tree and a new binding; it never updates this
 * one.
 */
public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Same object as homeScroll, because bind passes the cast root for both. getRoot returns it so
   * ViewBinding users can attach or return the whole screen.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout adhkarCards;

  @NonNull
  public final ImageView brandBanner;

  @NonNull
  public final GlassButton btnAccountHome;

  @NonNull
  public final GlassButton btnCheckUpdateHome;

  @NonNull
  public final MaterialButton btnFavorites;

  @NonNull
  public final MaterialButton btnMakeCard;

  @NonNull
  public final MaterialButton btnPrayerTimes;

  @NonNull
  public final GlassButton btnSearchMic;

  @NonNull
  public final GlassButton btnSearchToggle;

  @NonNull
  public final MaterialButton btnSendCard;

  @NonNull
  public final MaterialCardView cardClock;

  @NonNull
  public final MaterialCardView cardContinue;

  @NonNull
  public final MaterialCardView cardMissions;

  @NonNull
  public final MaterialCardView cardMonth;

  @NonNull
  public final GridLayout categoriesGrid;

  @NonNull
  public final TextView clockDate;

  @NonNull
  public final LinearLayout clockFace;

  @NonNull
  public final FrameLayout clockGlow;

  /**
   * Declared as a plain View, so any widget type carrying this id satisfies bind; only its absence
   * can fail the lookup.
   */
  @NonNull
  public final View clockHairline;

  @NonNull
  public final TextView contSub;

  @NonNull
  public final TextView copyrightLine;

  @NonNull
  public final TextView emptySearch;

  @NonNull
  public final Space fabSpace;

  @NonNull
  public final TextView followBanner;

  @NonNull
  public final TextView hijriDate;

  @NonNull
  public final LinearLayout homeGrid;

  /**
   * Not looked up by id like the other fields. bind fills it with the root view itself, so it
   * always refers to the outermost container and never to a nested scroll view.
   */
  @NonNull
  public final ScrollView homeScroll;

  @NonNull
  public final LinearLayout honorStrip;

  @NonNull
  public final TextView linkAbout;

  @NonNull
  public final TextView missionsBody;

  @NonNull
  public final TextView missionsTitle;

  @NonNull
  public final TextView nextPrayerCountdown;

  @NonNull
  public final TextView nextPrayerName;

  @NonNull
  public final LinearLayout noticeBox;

  @NonNull
  public final TextView nowAmpm;

  @NonNull
  public final TextView nowLabel;

  /**
   * Declared with the custom clock class, so bind needs the view under now_time to be an instance
   * of that class, not a plain TextView.
   */
  @NonNull
  public final SevenSegClockView nowTime;

  @NonNull
  public final TextView onlineLine;

  @NonNull
  public final LinearLayout peoplePostsBar;

  @NonNull
  public final TextView peoplePostsChevron;

  @NonNull
  public final ImageView peoplePostsIcon;

  @NonNull
  public final TextView peoplePostsSub;

  @NonNull
  public final TextView peoplePostsTitle;

  @NonNull
  public final LinearLayout pointsCoin;

  @NonNull
  public final TextView pointsCoinText;

  @NonNull
  public final LinearLayout profilePill;

  @NonNull
  public final TextView quizAward;

  @NonNull
  public final MaterialCardView quizCard;

  @NonNull
  public final TextView quizHint;

  @NonNull
  public final TextView quizQuestion;

  @NonNull
  public final TextView quizResult;

  @NonNull
  public final TextView quizTitle;

  @NonNull
  public final TextInputEditText searchInput;

  @NonNull
  public final RecyclerView searchResults;

  @NonNull
  public final TextView sectionAdhkar;

  @NonNull
  public final MaterialCardView sectionCardsCard;

  @NonNull
  public final TextView sectionCardsDesc;

  @NonNull
  public final TextView sectionCardsTitle;

  @NonNull
  public final TextView sectionSections;

  @NonNull
  public final TextView statAzkar;

  @NonNull
  public final TextView statDuas;

  @NonNull
  public final TextView statMonth;

  @NonNull
  public final TextView statStreak;

  @NonNull
  public final LinearLayout statsRow;

  @NonNull
  public final LinearLayout topToday;

  @NonNull
  public final TextView topTodayLine;

  @NonNull
  public final TextView topTodayName;

  @NonNull
  public final TextView topTodayTitle;

  @NonNull
  public final MaterialCardView weatherCard;

  @NonNull
  public final TextView weatherCity;

  @NonNull
  public final TextView weatherDesc;

  @NonNull
  public final LinearLayout weatherHours;

  @NonNull
  public final View weatherHoursLine;

  @NonNull
  public final WeatherIconView weatherIcon;

  @NonNull
  public final TextView weatherMin;

  @NonNull
  public final TextView weatherNote;

  @NonNull
  public final TextView weatherTemp;

  /**
   * Private, so the only route to an instance is bind, which checks every argument first. The
   * parameter order must match the argument order of the call at the end of bind. Many
   * neighbouring parameters share a type, such as TextView or LinearLayout, so a swap would
   * compile and still wire the wrong view to a field.
   */
  private FragmentHomeBinding(@NonNull ScrollView rootView, @NonNull LinearLayout adhkarCards,
      @NonNull ImageView brandBanner, @NonNull GlassButton btnAccountHome,
      @NonNull GlassButton btnCheckUpdateHome, @NonNull MaterialButton btnFavorites,
      @NonNull MaterialButton btnMakeCard, @NonNull MaterialButton btnPrayerTimes,
      @NonNull GlassButton btnSearchMic, @NonNull GlassButton btnSearchToggle,
      @NonNull MaterialButton btnSendCard, @NonNull MaterialCardView cardClock,
      @NonNull MaterialCardView cardContinue, @NonNull MaterialCardView cardMissions,
      @NonNull MaterialCardView cardMonth, @NonNull GridLayout categoriesGrid,
      @NonNull TextView clockDate, @NonNull LinearLayout clockFace, @NonNull FrameLayout clockGlow,
      @NonNull View clockHairline, @NonNull TextView contSub, @NonNull TextView copyrightLine,
      @NonNull TextView emptySearch, @NonNull Space fabSpace, @NonNull TextView followBanner,
      @NonNull TextView hijriDate, @NonNull LinearLayout homeGrid, @NonNull ScrollView homeScroll,
      @NonNull LinearLayout honorStrip, @NonNull TextView linkAbout, @NonNull TextView missionsBody,
      @NonNull TextView missionsTitle, @NonNull TextView nextPrayerCountdown,
      @NonNull TextView nextPrayerName, @NonNull LinearLayout noticeBox, @NonNull TextView nowAmpm,
      @NonNull TextView nowLabel, @NonNull SevenSegClockView nowTime, @NonNull TextView onlineLine,
      @NonNull LinearLayout peoplePostsBar, @NonNull TextView peoplePostsChevron,
      @NonNull ImageView peoplePostsIcon, @NonNull TextView peoplePostsSub,
      @NonNull TextView peoplePostsTitle, @NonNull LinearLayout pointsCoin,
      @NonNull TextView pointsCoinText, @NonNull LinearLayout profilePill,
      @NonNull TextView quizAward, @NonNull MaterialCardView quizCard, @NonNull TextView quizHint,
      @NonNull TextView quizQuestion, @NonNull TextView quizResult, @NonNull TextView quizTitle,
      @NonNull TextInputEditText searchInput, @NonNull RecyclerView searchResults,
      @NonNull TextView sectionAdhkar, @NonNull MaterialCardView sectionCardsCard,
      @NonNull TextView sectionCardsDesc, @NonNull TextView sectionCardsTitle,
      @NonNull TextView sectionSections, @NonNull TextView statAzkar, @NonNull TextView statDuas,
      @NonNull TextView statMonth, @NonNull TextView statStreak, @NonNull LinearLayout statsRow,
      @NonNull LinearLayout topToday, @NonNull TextView topTodayLine,
      @NonNull TextView topTodayName, @NonNull TextView topTodayTitle,
      @NonNull MaterialCardView weatherCard, @NonNull TextView weatherCity,
      @NonNull TextView weatherDesc, @NonNull LinearLayout weatherHours,
      @NonNull View weatherHoursLine, @NonNull WeatherIconView weatherIcon,
      @NonNull TextView weatherMin, @NonNull TextView weatherNote, @NonNull TextView weatherTemp) {
    // These are plain assignments with no checks. The @NonNull annotations are only hints, so the
    // non-null guarantee rests entirely on bind having tested each value before the call.
    this.rootView = rootView;
    this.adhkarCards = adhkarCards;
    this.brandBanner = brandBanner;
    this.btnAccountHome = btnAccountHome;
    this.btnCheckUpdateHome = btnCheckUpdateHome;
    this.btnFavorites = btnFavorites;
    this.btnMakeCard = btnMakeCard;
    this.btnPrayerTimes = btnPrayerTimes;
    this.btnSearchMic = btnSearchMic;
    this.btnSearchToggle = btnSearchToggle;
    this.btnSendCard = btnSendCard;
    this.cardClock = cardClock;
    this.cardContinue = cardContinue;
    this.cardMissions = cardMissions;
    this.cardMonth = cardMonth;
    this.categoriesGrid = categoriesGrid;
    this.clockDate = clockDate;
    this.clockFace = clockFace;
    this.clockGlow = clockGlow;
    this.clockHairline = clockHairline;
    this.contSub = contSub;
    this.copyrightLine = copyrightLine;
    this.emptySearch = emptySearch;
    this.fabSpace = fabSpace;
    this.followBanner = followBanner;
    this.hijriDate = hijriDate;
    this.homeGrid = homeGrid;
    this.homeScroll = homeScroll;
    this.honorStrip = honorStrip;
    this.linkAbout = linkAbout;
    this.missionsBody = missionsBody;
    this.missionsTitle = missionsTitle;
    this.nextPrayerCountdown = nextPrayerCountdown;
    this.nextPrayerName = nextPrayerName;
    this.noticeBox = noticeBox;
    this.nowAmpm = nowAmpm;
    this.nowLabel = nowLabel;
    this.nowTime = nowTime;
    this.onlineLine = onlineLine;
    this.peoplePostsBar = peoplePostsBar;
    this.peoplePostsChevron = peoplePostsChevron;
    this.peoplePostsIcon = peoplePostsIcon;
    this.peoplePostsSub = peoplePostsSub;
    this.peoplePostsTitle = peoplePostsTitle;
    this.pointsCoin = pointsCoin;
    this.pointsCoinText = pointsCoinText;
    this.profilePill = profilePill;
    this.quizAward = quizAward;
    this.quizCard = quizCard;
    this.quizHint = quizHint;
    this.quizQuestion = quizQuestion;
    this.quizResult = quizResult;
    this.quizTitle = quizTitle;
    this.searchInput = searchInput;
    this.searchResults = searchResults;
    this.sectionAdhkar = sectionAdhkar;
    this.sectionCardsCard = sectionCardsCard;
    this.sectionCardsDesc = sectionCardsDesc;
    this.sectionCardsTitle = sectionCardsTitle;
    this.sectionSections = sectionSections;
    this.statAzkar = statAzkar;
    this.statDuas = statDuas;
    this.statMonth = statMonth;
    this.statStreak = statStreak;
    this.statsRow = statsRow;
    this.topToday = topToday;
    this.topTodayLine = topTodayLine;
    this.topTodayName = topTodayName;
    this.topTodayTitle = topTodayTitle;
    this.weatherCard = weatherCard;
    this.weatherCity = weatherCity;
    this.weatherDesc = weatherDesc;
    this.weatherHours = weatherHours;
    this.weatherHoursLine = weatherHoursLine;
    this.weatherIcon = weatherIcon;
    this.weatherMin = weatherMin;
    this.weatherNote = weatherNote;
    this.weatherTemp = weatherTemp;
  }

  /**
   * Overrides ViewBinding.getRoot with the narrower ScrollView return type, so callers get scroll
   * methods without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false. The returned root is therefore detached, and the layout_
   * attributes on the layout's root element have no parent to build layout parameters from.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent, when given, is used to build layout parameters for the root even though the
   * inflater is never asked to attach. Attaching is done by hand below.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the inflater returns the layout root itself. With true, the inflater
    // would return the parent, and bind would then search from, and cast, the wrong view.
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    // When attachToParent is true, the parent must be non-null because addView is called on it
    // directly. With false, a null parent is accepted.
    if (attachToParent) {
      parent.addView(root);
    }
    // If the layout lacks a required id, bind throws here. When attachToParent is true, the root
    // has already been added to the parent by that point.
    return bind(root);
  }

  /**
   * Works on any view tree whose root is a ScrollView and whose subtree holds every required id.
   * Lookups run in a fixed order and stop at the first id that is absent.
   */
  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so it still holds the last id tried when control breaks
    // out. The error path after the block reads it to name the missing view.
    int id;
    // The labeled block acts as a single exit for failures. Any failed lookup does break
    // missingId, which skips the constructor call and falls through to the throw. Only the return
    // at the end of the block avoids the exception.
    missingId: {
      // Each step sets id before its lookup, never after, so the reported name always matches the
      // view that was not found. For example, if adhkar_cards is absent, id still holds
      // R.id.adhkar_cards when the break runs.
      id = R.id.adhkar_cards;
      // The result type is inferred from the local variable. A view with this id but of an
      // unrelated class therefore fails with ClassCastException at this assignment, rather than
      // taking the missing-id path.
      LinearLayout adhkarCards = ViewBindings.findChildViewById(rootView, id);
      if (adhkarCards == null) {
        break missingId;
      }

      id = R.id.brand_banner;
      ImageView brandBanner = ViewBindings.findChildViewById(rootView, id);
      if (brandBanner == null) {
        break missingId;
      }

      id = R.id.btn_account_home;
      GlassButton btnAccountHome = ViewBindings.findChildViewById(rootView, id);
      if (btnAccountHome == null) {
        break missingId;
      }

      id = R.id.btn_check_update_home;
      GlassButton btnCheckUpdateHome = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdateHome == null) {
        break missingId;
      }

      id = R.id.btn_favorites;
      MaterialButton btnFavorites = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorites == null) {
        break missingId;
      }

      id = R.id.btn_make_card;
      MaterialButton btnMakeCard = ViewBindings.findChildViewById(rootView, id);
      if (btnMakeCard == null) {
        break missingId;
      }

      id = R.id.btn_prayer_times;
      MaterialButton btnPrayerTimes = ViewBindings.findChildViewById(rootView, id);
      if (btnPrayerTimes == null) {
        break missingId;
      }

      id = R.id.btn_search_mic;
      GlassButton btnSearchMic = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchMic == null) {
        break missingId;
      }

      id = R.id.btn_search_toggle;
      GlassButton btnSearchToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnSearchToggle == null) {
        break missingId;
      }

      id = R.id.btn_send_card;
      MaterialButton btnSendCard = ViewBindings.findChildViewById(rootView, id);
      if (btnSendCard == null) {
        break missingId;
      }

      id = R.id.card_clock;
      MaterialCardView cardClock = ViewBindings.findChildViewById(rootView, id);
      if (cardClock == null) {
        break missingId;
      }

      id = R.id.card_continue;
      MaterialCardView cardContinue = ViewBindings.findChildViewById(rootView, id);
      if (cardContinue == null) {
        break missingId;
      }

      id = R.id.card_missions;
      MaterialCardView cardMissions = ViewBindings.findChildViewById(rootView, id);
      if (cardMissions == null) {
        break missingId;
      }

      id = R.id.card_month;
      MaterialCardView cardMonth = ViewBindings.findChildViewById(rootView, id);
      if (cardMonth == null) {
        break missingId;
      }

      // GridLayout here is android.widget.GridLayout, per the import. The layout must use that
      // class, not another GridLayout, for the implicit cast to succeed.
      id = R.id.categories_grid;
      GridLayout categoriesGrid = ViewBindings.findChildViewById(rootView, id);
      if (categoriesGrid == null) {
        break missingId;
      }

      id = R.id.clock_date;
      TextView clockDate = ViewBindings.findChildViewById(rootView, id);
      if (clockDate == null) {
        break missingId;
      }

      id = R.id.clock_face;
      LinearLayout clockFace = ViewBindings.findChildViewById(rootView, id);
      if (clockFace == null) {
        break missingId;
      }

      id = R.id.clock_glow;
      FrameLayout clockGlow = ViewBindings.findChildViewById(rootView, id);
      if (clockGlow == null) {
        break missingId;
      }

      // Typed as a plain View, so only the absence of clock_hairline can stop bind at this step.
      id = R.id.clock_hairline;
      View clockHairline = ViewBindings.findChildViewById(rootView, id);
      if (clockHairline == null) {
        break missingId;
      }

      id = R.id.cont_sub;
      TextView contSub = ViewBindings.findChildViewById(rootView, id);
      if (contSub == null) {
        break missingId;
      }

      id = R.id.copyright_line;
      TextView copyrightLine = ViewBindings.findChildViewById(rootView, id);
      if (copyrightLine == null) {
        break missingId;
      }

      id = R.id.empty_search;
      TextView emptySearch = ViewBindings.findChildViewById(rootView, id);
      if (emptySearch == null) {
        break missingId;
      }

      // A Space draws nothing, but it is still required. Removing fab_space from the layout would
      // make every call to bind throw.
      id = R.id.fab_space;
      Space fabSpace = ViewBindings.findChildViewById(rootView, id);
      if (fabSpace == null) {
        break missingId;
      }

      id = R.id.follow_banner;
      TextView followBanner = ViewBindings.findChildViewById(rootView, id);
      if (followBanner == null) {
        break missingId;
      }

      id = R.id.hijri_date;
      TextView hijriDate = ViewBindings.findChildViewById(rootView, id);
      if (hijriDate == null) {
        break missingId;
      }

      id = R.id.home_grid;
      LinearLayout homeGrid = ViewBindings.findChildViewById(rootView, id);
      if (homeGrid == null) {
        break missingId;
      }

      // No lookup here: homeScroll is the root itself, so there is no null check and no update to
      // id. A root that is not a ScrollView throws ClassCastException at this cast, before the
      // remaining ids are checked. For example, if honor_strip is missing and the root is a
      // FrameLayout, the caller sees the cast error, not the missing-id error.
      ScrollView homeScroll = (ScrollView) rootView;

      // Lookups resume after the root cast. id is set again here, so a failure from this point on
      // reports honor_strip or a later id, never home_grid.
      id = R.id.honor_strip;
      LinearLayout honorStrip = ViewBindings.findChildViewById(rootView, id);
      if (honorStrip == null) {
        break missingId;
      }

      id = R.id.link_about;
      TextView linkAbout = ViewBindings.findChildViewById(rootView, id);
      if (linkAbout == null) {
        break missingId;
      }

      id = R.id.missions_body;
      TextView missionsBody = ViewBindings.findChildViewById(rootView, id);
      if (missionsBody == null) {
        break missingId;
      }

      id = R.id.missions_title;
      TextView missionsTitle = ViewBindings.findChildViewById(rootView, id);
      if (missionsTitle == null) {
        break missingId;
      }

      id = R.id.next_prayer_countdown;
      TextView nextPrayerCountdown = ViewBindings.findChildViewById(rootView, id);
      if (nextPrayerCountdown == null) {
        break missingId;
      }

      id = R.id.next_prayer_name;
      TextView nextPrayerName = ViewBindings.findChildViewById(rootView, id);
      if (nextPrayerName == null) {
        break missingId;
      }

      id = R.id.notice_box;
      LinearLayout noticeBox = ViewBindings.findChildViewById(rootView, id);
      if (noticeBox == null) {
        break missingId;
      }

      id = R.id.now_ampm;
      TextView nowAmpm = ViewBindings.findChildViewById(rootView, id);
      if (nowAmpm == null) {
        break missingId;
      }

      id = R.id.now_label;
      TextView nowLabel = ViewBindings.findChildViewById(rootView, id);
      if (nowLabel == null) {
        break missingId;
      }

      // Like every other step, a null here ends the block and the error names now_time. A view of
      // the wrong class fails at the cast instead.
      id = R.id.now_time;
      SevenSegClockView nowTime = ViewBindings.findChildViewById(rootView, id);
      if (nowTime == null) {
        break missingId;
      }

      id = R.id.online_line;
      TextView onlineLine = ViewBindings.findChildViewById(rootView, id);
      if (onlineLine == null) {
        break missingId;
      }

      id = R.id.people_posts_bar;
      LinearLayout peoplePostsBar = ViewBindings.findChildViewById(rootView, id);
      if (peoplePostsBar == null) {
        break missingId;
      }

      id = R.id.people_posts_chevron;
      TextView peoplePostsChevron = ViewBindings.findChildViewById(rootView, id);
      if (peoplePostsChevron == null) {
        break missingId;
      }

      id = R.id.people_posts_icon;
      ImageView peoplePostsIcon = ViewBindings.findChildViewById(rootView, id);
      if (peoplePostsIcon == null) {
        break missingId;
      }

      id = R.id.people_posts_sub;
      TextView peoplePostsSub = ViewBindings.findChildViewById(rootView, id);
      if (peoplePostsSub == null) {
        break missingId;
      }

      id = R.id.people_posts_title;
      TextView peoplePostsTitle = ViewBindings.findChildViewById(rootView, id);
      if (peoplePostsTitle == null) {
        break missingId;
      }

      id = R.id.points_coin;
      LinearLayout pointsCoin = ViewBindings.findChildViewById(rootView, id);
      if (pointsCoin == null) {
        break missingId;
      }

      id = R.id.points_coin_text;
      TextView pointsCoinText = ViewBindings.findChildViewById(rootView, id);
      if (pointsCoinText == null) {
        break missingId;
      }

      id = R.id.profile_pill;
      LinearLayout profilePill = ViewBindings.findChildViewById(rootView, id);
      if (profilePill == null) {
        break missingId;
      }

      id = R.id.quiz_award;
      TextView quizAward = ViewBindings.findChildViewById(rootView, id);
      if (quizAward == null) {
        break missingId;
      }

      id = R.id.quiz_card;
      MaterialCardView quizCard = ViewBindings.findChildViewById(rootView, id);
      if (quizCard == null) {
        break missingId;
      }

      id = R.id.quiz_hint;
      TextView quizHint = ViewBindings.findChildViewById(rootView, id);
      if (quizHint == null) {
        break missingId;
      }

      id = R.id.quiz_question;
      TextView quizQuestion = ViewBindings.findChildViewById(rootView, id);
      if (quizQuestion == null) {
        break missingId;
      }

      id = R.id.quiz_result;
      TextView quizResult = ViewBindings.findChildViewById(rootView, id);
      if (quizResult == null) {
        break missingId;
      }

      id = R.id.quiz_title;
      TextView quizTitle = ViewBindings.findChildViewById(rootView, id);
      if (quizTitle == null) {
        break missingId;
      }

      // Declared as TextInputEditText, the Material subclass of EditText, so a plain EditText
      // under search_input would fail the implicit cast.
      id = R.id.search_input;
      TextInputEditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      // bind only finds the list. It sets no layout manager or adapter, so code using the binding
      // must supply both before the list can show anything.
      id = R.id.search_results;
      RecyclerView searchResults = ViewBindings.findChildViewById(rootView, id);
      if (searchResults == null) {
        break missingId;
      }

      id = R.id.section_adhkar;
      TextView sectionAdhkar = ViewBindings.findChildViewById(rootView, id);
      if (sectionAdhkar == null) {
        break missingId;
      }

      id = R.id.section_cards_card;
      MaterialCardView sectionCardsCard = ViewBindings.findChildViewById(rootView, id);
      if (sectionCardsCard == null) {
        break missingId;
      }

      id = R.id.section_cards_desc;
      TextView sectionCardsDesc = ViewBindings.findChildViewById(rootView, id);
      if (sectionCardsDesc == null) {
        break missingId;
      }

      id = R.id.section_cards_title;
      TextView sectionCardsTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionCardsTitle == null) {
        break missingId;
      }

      id = R.id.section_sections;
      TextView sectionSections = ViewBindings.findChildViewById(rootView, id);
      if (sectionSections == null) {
        break missingId;
      }

      id = R.id.stat_azkar;
      TextView statAzkar = ViewBindings.findChildViewById(rootView, id);
      if (statAzkar == null) {
        break missingId;
      }

      id = R.id.stat_duas;
      TextView statDuas = ViewBindings.findChildViewById(rootView, id);
      if (statDuas == null) {
        break missingId;
      }

      id = R.id.stat_month;
      TextView statMonth = ViewBindings.findChildViewById(rootView, id);
      if (statMonth == null) {
        break missingId;
      }

      id = R.id.stat_streak;
      TextView statStreak = ViewBindings.findChildViewById(rootView, id);
      if (statStreak == null) {
        break missingId;
      }

      id = R.id.stats_row;
      LinearLayout statsRow = ViewBindings.findChildViewById(rootView, id);
      if (statsRow == null) {
        break missingId;
      }

      id = R.id.top_today;
      LinearLayout topToday = ViewBindings.findChildViewById(rootView, id);
      if (topToday == null) {
        break missingId;
      }

      id = R.id.top_today_line;
      TextView topTodayLine = ViewBindings.findChildViewById(rootView, id);
      if (topTodayLine == null) {
        break missingId;
      }

      id = R.id.top_today_name;
      TextView topTodayName = ViewBindings.findChildViewById(rootView, id);
      if (topTodayName == null) {
        break missingId;
      }

      id = R.id.top_today_title;
      TextView topTodayTitle = ViewBindings.findChildViewById(rootView, id);
      if (topTodayTitle == null) {
        break missingId;
      }

      // The weather ids are checked last. The block stops at the first null, so a layout missing
      // several ids reports only the earliest one in this sequence. Fixing that one may reveal the
      // next.
      id = R.id.weather_card;
      MaterialCardView weatherCard = ViewBindings.findChildViewById(rootView, id);
      if (weatherCard == null) {
        break missingId;
      }

      id = R.id.weather_city;
      TextView weatherCity = ViewBindings.findChildViewById(rootView, id);
      if (weatherCity == null) {
        break missingId;
      }

      id = R.id.weather_desc;
      TextView weatherDesc = ViewBindings.findChildViewById(rootView, id);
      if (weatherDesc == null) {
        break missingId;
      }

      id = R.id.weather_hours;
      LinearLayout weatherHours = ViewBindings.findChildViewById(rootView, id);
      if (weatherHours == null) {
        break missingId;
      }

      // Plain View type again: any widget with this id passes, and only its absence fails.
      id = R.id.weather_hours_line;
      View weatherHoursLine = ViewBindings.findChildViewById(rootView, id);
      if (weatherHoursLine == null) {
        break missingId;
      }

      id = R.id.weather_icon;
      WeatherIconView weatherIcon = ViewBindings.findChildViewById(rootView, id);
      if (weatherIcon == null) {
        break missingId;
      }

      id = R.id.weather_min;
      TextView weatherMin = ViewBindings.findChildViewById(rootView, id);
      if (weatherMin == null) {
        break missingId;
      }

      id = R.id.weather_note;
      TextView weatherNote = ViewBindings.findChildViewById(rootView, id);
      if (weatherNote == null) {
        break missingId;
      }

      // This is the last required id. Passing this check means every lookup succeeded, so the
      // constructor call below receives only non-null views.
      id = R.id.weather_temp;
      TextView weatherTemp = ViewBindings.findChildViewById(rootView, id);
      if (weatherTemp == null) {
        break missingId;
      }

      // rootView is cast a second time here. It is the same object as homeScroll, so the binding's
      // root and its homeScroll field are identical. The argument order must follow the
      // constructor's parameter list exactly.
      return new FragmentHomeBinding((ScrollView) rootView, adhkarCards, brandBanner,
          btnAccountHome, btnCheckUpdateHome, btnFavorites, btnMakeCard, btnPrayerTimes,
          btnSearchMic, btnSearchToggle, btnSendCard, cardClock, cardContinue, cardMissions,
          cardMonth, categoriesGrid, clockDate, clockFace, clockGlow, clockHairline, contSub,
          copyrightLine, emptySearch, fabSpace, followBanner, hijriDate, homeGrid, homeScroll,
          honorStrip, linkAbout, missionsBody, missionsTitle, nextPrayerCountdown, nextPrayerName,
          noticeBox, nowAmpm, nowLabel, nowTime, onlineLine, peoplePostsBar, peoplePostsChevron,
          peoplePostsIcon, peoplePostsSub, peoplePostsTitle, pointsCoin, pointsCoinText, profilePill,
          quizAward, quizCard, quizHint, quizQuestion, quizResult, quizTitle, searchInput,
          searchResults, sectionAdhkar, sectionCardsCard, sectionCardsDesc, sectionCardsTitle,
          sectionSections, statAzkar, statDuas, statMonth, statStreak, statsRow, topToday,
          topTodayLine, topTodayName, topTodayTitle, weatherCard, weatherCity, weatherDesc,
          weatherHours, weatherHoursLine, weatherIcon, weatherMin, weatherNote, weatherTemp);
    }
    // Reached only through a break. getResourceName turns the numeric id back into its full
    // resource name, made of package, type and entry, for the message. It throws
    // Resources.NotFoundException if the resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as a NullPointerException, matching the null lookup that caused it. Callers of either
    // inflate overload see it too, since both end in bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
