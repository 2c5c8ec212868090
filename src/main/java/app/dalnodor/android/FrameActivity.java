/*
 * Runs the phone and tablet entry flow as one activity that swaps whole screens: on a television
 * it hands off to TvActivity, otherwise it loads the household and routes to sign-in, household
 * setup, profile choice, PIN entry, TV pairing or the catalog. Each screen method first calls
 * enter, which bumps generation and tears down any open catalog. Every asynchronous callback
 * captures generation and drops its answer if it has changed, so a late response never draws over
 * a newer screen. Account requests go through accountHttp. Catalog requests arrive through the
 * TvCatalog.Host methods and go through libraryHttp, where session expiry signs out and a locked
 * profile reloads the household. Deep links, scanned QR codes and saved state fill pending pair,
 * party, shared-title and return-profile fields, which bootstrap and enterDestination later
 * consume.
 */
package app.dalnodor.android;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Mobile sign in, household setup, profiles, and the catalog. */
public class FrameActivity extends FragmentActivity implements TvCatalog.Host {
  /**
   * Request code passed by scanTv and matched in onActivityResult to recognise the scanner's
   * answer.
   */
  private static final int SCAN = 31;
  private static final int EMAIL = 33;
  private static final int SECRET = 129;

  /**
   * The screen now shown. back chooses its action from it, and refreshAppearance uses it to decide
   * which form to rebuild when the palette changes.
   */
  private enum Screen {
    STARTING,
    SIGNIN,
    SIGNUP,
    FORGOT,
    RESET,
    HOUSEHOLD,
    PROFILES,
    PIN,
    CATALOG,
    PAIR,
    ERROR
  }

  /**
   * Receives the parsed body of a successful request.
   */
  private interface Success { void run(JSONObject response); }
  /**
   * Starts a request and hands it the result callback, so submit can wrap a GET, POST or PUT
   * alike.
   */
  private interface Send { void run(TvHttp.Result result); }

  private MobileEntryViews ui;
  private TvCatalogArt avatars;
  private SeasonalDecorations seasonal;
  private TvHttp accountHttp;
  private Screen screen;
  /**
   * True while a submit request is in flight. It blocks further submits, back, profile switching,
   * sign-out and appearance rebuilds. enter clears it.
   */
  private boolean busy;
  /**
   * Incremented by every enter and by onDestroy. Callbacks compare it with the value they captured
   * and do nothing on a mismatch.
   */
  private int generation;
  /**
   * Last email typed on any form. It is carried between sign-in, sign-up and password recovery,
   * and is kept across recreation.
   */
  private String address = "";
  /**
   * Id of the profile bootstrap should reopen. It is consumed once, and a plan-locked profile is
   * never chosen through it.
   */
  private String returnProfile;
  /**
   * Account and household ids recorded when "remember profile" is ticked before any profile is
   * chosen. openCatalog applies them only if they still match the loaded household.
   */
  private String pendingRememberHousehold;
  private String pendingRememberAccount;
  /**
   * Settings route to reopen after a reload or recreation. It is honoured only when
   * settingsProfileId equals the profile that reopens.
   */
  private String settingsAfterReload;
  private String settingsProfileId;
  /**
   * Set when a profile was picked with the option to open its settings. enterDestination opens
   * profile settings once and clears it.
   */
  private boolean profileSettingsAfterPin;
  /**
   * Last household response. It holds the account, household, profiles, sources and subscription.
   */
  private JSONObject home;
  /**
   * Chosen profile merged with household-wide fields. It is set by openCatalog and cleared when
   * leaving for the chooser, on switching and on sign-out.
   */
  private JSONObject profile;
  /**
   * Profile whose PIN form is shown. enter keeps it only for the PIN screen so refreshAppearance
   * can rebuild that form.
   */
  private JSONObject pinProfile;
  private boolean recoveringPin;
  /**
   * Pairing token taken from a scanned or opened link. It expires at pairDeadline, an
   * elapsedRealtime value.
   */
  private String invitation;
  private long pairDeadline;
  /**
   * Watch-party token from a link. It expires at partyDeadline and is consumed once by
   * deliverInvite.
   */
  private String partyInvite;
  private long partyDeadline;
  private String sharedTitle;
  /**
   * Startup brand overlay, shown only on a fresh launch and dismissed at the first pause.
   */
  private StartupBrandView opening;

  private TvCatalog library;
  private TvHttp libraryHttp;
  private FrameLayout mobileBar;
  /**
   * Height animation of the top bar. It is cancelled before a new one starts and whenever the
   * catalog is torn down.
   */
  private ValueAnimator barMotion;
  private boolean barHidden;
  /**
   * Scroll distance gathered in one direction since the last reversal. onContentScroll uses it to
   * hide or show the bar.
   */
  private int scrollIntent;
  /**
   * Set when the player is launched. It stops a second launch and tells onResume to refresh the
   * catalog after playback.
   */
  private boolean openedPlayer;
  private MobilePanel activeSettings;
  private MobileEntryOnboarding guide;
  private MobileCopy.Feed publishedCopy;
  private MobileEntryIcon alerts;
  /**
   * Dialogs opened over the catalog. leaveCatalog dismisses them, and while any is open the
   * catalog is not rebuilt for a palette change.
   */
  private final Set<Dialog> profileWindows = new HashSet<>();
  /**
   * Main-thread handler that schedules pollNotifications, which re-runs refreshNotifications every
   * 30 seconds while the activity is started.
   */
  private final Handler notificationClock = new Handler(Looper.getMainLooper());
  private final Runnable pollNotifications = this::refreshNotifications;

  /**
   * Tracks a dialog until it is dismissed. Setting the dismiss listener replaces any listener the
   * caller had set on that dialog.
   */
  void manageProfileWindow(Dialog dialog) {
    profileWindows.add(dialog);
    dialog.setOnDismissListener(ignored -> profileWindows.remove(dialog));
  }

  void forgetProfileWindow(Dialog dialog) {
    profileWindows.remove(dialog);
  }

  MobileEntryViews entryViews() { return ui; }

  /**
   * True when a deferred remember choice matches the loaded household's account and household ids,
   * or when a remembered profile already exists for this household. Because && binds tighter than
   * ||, either condition alone is enough. For example, pending account "a" and household "h"
   * against a home with account_id "a" and household id "h" gives true.
   */
  boolean rememberProfileChecked() {
    JSONObject household = home == null ? null : home.optJSONObject("household");
    return pendingRememberAccount != null && pendingRememberHousehold != null && household != null
        && pendingRememberAccount.equals(home.optString("account_id"))
        && pendingRememberHousehold.equals(household.optString("id"))
        || RememberedProfile.find(this, home) != null;
  }

  /**
   * Pending ids are cleared first. Disabling clears any stored profile, and enabling with a
   * profile saves it at once. Enabling before a profile is chosen only records the account and
   * household ids, and openCatalog saves the choice once a profile opens.
   */
  void rememberProfile(boolean enabled, JSONObject profile) {
    pendingRememberHousehold = null;
    pendingRememberAccount = null;
    if (!enabled) {
      RememberedProfile.clear(FrameActivity.this);
    } else if (profile != null) {
      RememberedProfile.save(FrameActivity.this, home, profile.optString("id"));
    } else if (home != null && !home.isNull("account_id") && home.optJSONObject("household") != null) {
      pendingRememberAccount = home.optString("account_id", "");
      pendingRememberHousehold = home.optJSONObject("household").optString("id", "");
    }
  }

  /**
   * Factory for HTTP clients. It is called once for accountHttp and again each time the catalog
   * opens for libraryHttp.
   */
  protected TvHttp createHttp() { return new TvHttp(); }
  /**
   * Wraps the base context in the chosen locale, so changeInterfaceLanguage takes effect when
   * recreate passes through here again.
   */
  @Override protected void attachBaseContext(android.content.Context baseContext) {
    super.attachBaseContext(FrameLocale.wrap(baseContext));
  }

  @Override public void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On a television the TV activity takes over and nothing else here is set up.
    if (FrameDevice.isTelevision(this)) {
      startActivity(new Intent(this, TvActivity.class));
      finish();
      return;
    }
    avatars = new TvCatalogArt();
    ui = new MobileEntryViews(this, avatars);
    seasonal = SeasonalDecorations.attach(this, this::refreshThemes);
    // The brand overlay is skipped after recreation, since the app was already on screen.
    if (savedInstanceState == null) {
      opening = StartupBrandView.show((FrameLayout) getWindow().getDecorView(), this, avatars);
    }
    accountHttp = createHttp();
    publishedCopy = new MobileCopy.Feed(this, accountHttp);
    // Android 13 and later use the platform back dispatcher; older versions use the androidx
    // callback. Both routes end in back().
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
    } else {
      getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
        @Override public void handleOnBackPressed() { back(); }
      });
    }
    // Pending state is restored before the intent is read. The deadlines are elapsedRealtime
    // values, so they stay comparable after recreation without a reboot.
    if (savedInstanceState != null) {
      returnProfile = savedInstanceState.getString("profile");
      pendingRememberAccount = savedInstanceState.getString("rememberAccount");
      settingsAfterReload = savedInstanceState.getString("returnSettings");
      settingsProfileId = savedInstanceState.getString("returnSettingsProfile");
      pendingRememberHousehold = savedInstanceState.getString("rememberHousehold");
      address = savedInstanceState.getString("email", "");
      invitation = savedInstanceState.getString("pair");
      pairDeadline = savedInstanceState.getLong("pairUntil");
      partyInvite = savedInstanceState.getString("party");
      partyDeadline = savedInstanceState.getLong("partyUntil");
      sharedTitle = savedInstanceState.getString("sharedTitle");
    }
    // A link takes precedence over normal start-up. After recreation on the password-reset form,
    // that form is shown again instead of reloading the household.
    if (!consume(getIntent())) {
      if (savedInstanceState != null && savedInstanceState.getBoolean("reset")) reset();
      else bootstrap();
    }
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent in step with the newest intent.
    setIntent(intent);
    // A browse intent for the open profile only updates the playing-variants view in place,
    // without reloading or leaving the catalog.
    if (library != null && profile != null
        && MobileCast.BROWSE.equals(intent.getAction())
        && profile.optString("id").equals(intent.getStringExtra("variantsProfile"))) {
      library.playingVariants(intent.getStringExtra("variantsKey"));
      return;
    }
    consume(intent);
  }

  /**
   * Handles only ACTION_VIEW links, checked in this order: email code, TV pairing, watch party,
   * shared title. It returns true when the link was used, so onCreate skips its own start-up.
   */
  private boolean consume(Intent intent) {
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return false;
    String link = intent.getDataString();
    // The data is cleared on the intent before handling, so later reads of this intent no longer
    // carry the link.
    intent.setData(null);
    String emailToken = FrameLinks.emailCode(link);
    if (emailToken != null) { exchange(emailToken); return true; }
    if (FrameLinks.isPair(link)) {
      rememberPair(link);
      // Without a loaded household, bootstrap runs and sends a valid pairing to pair after
      // loading.
      if (home != null) pair(); else bootstrap();
      return true;
    }
    String invite = FrameLinks.partyToken(link);
    if (invite != null) {
      // A party invite and a shared title exclude each other; each branch clears the other. The
      // party token lasts 10 × 60 × 1000 = 600000 ms.
      sharedTitle = null;
      partyInvite = invite;
      partyDeadline = SystemClock.elapsedRealtime() + 10 * 60 * 1000L;
      if (library != null) deliverInvite(); else bootstrap();
      return true;
    }
    String title = FrameLinks.sharedTitle(link);
    if (title != null) {
      partyInvite = null;
      if (library != null) library.openPage(title);
      else { sharedTitle = title; bootstrap(); }
      return true;
    }
    return false;
  }

  /**
   * Trades the email-link code for a session. On failure it shows sign-in with the problem when
   * nothing is loaded, or a toast and a reload otherwise. On success it drops the household and
   * profile so bootstrap loads the new session, or it opens the new-password form when the server
   * answers with the action "reset".
   */
  private void exchange(String token) {
    enter(Screen.STARTING); ui.waiting(FrameLocale.text("Opening your email link"));
    int stage = generation;
    accountHttp.exchangeEmailCode(token, (answer, problem) -> {
      if (stage != generation) return;
      if (problem != null) {
        if (home == null) signin(problem); else { toast(problem); bootstrap(); }
        return;
      }
      returnProfile = null;
      MobileCast.disconnect();
      if (home != null) {
        // Pending party and shared-title links survive only when no household was loaded, which is
        // when the link arrived at start-up.
        partyInvite = null;
        sharedTitle = null;
      }
      profile = null;
      home = null;
      if (answer != null && "reset".equals(answer.optString("action"))) reset();
      else bootstrap();
    });
  }

  /**
   * Tears down everything the catalog owns. Each step is guarded, so calling it with no catalog
   * open only resets fields.
   */
  private void leaveCatalog() {
    if (barMotion != null) barMotion.cancel();
    mobileBar = null; barHidden = false; scrollIntent = 0;
    notificationClock.removeCallbacks(pollNotifications);
    MobileCopy.clearEditor(this);
    if (activeSettings != null) activeSettings.closePanel();
    alerts = null;
    // Iterates over a copy because each dismissal runs the listener from manageProfileWindow,
    // which removes the dialog from profileWindows.
    for (Dialog dialog : new ArrayList<>(profileWindows)) dialog.dismiss();
    profileWindows.clear();
    if (guide != null) { guide.close(); guide = null; }
    if (library != null) { MobileParty.unbind(this); library.close(); library = null; }
    if (libraryHttp != null) { libraryHttp.close(); libraryHttp = null; }
    openedPlayer = false;
  }

  /**
   * Every screen change goes through here. Bumping generation orphans in-flight callbacks for the
   * old screen, and leaving the catalog frees its client, dialogs and polling.
   */
  private void enter(Screen next) {
    generation++;
    busy = false;
    leaveCatalog();
    screen = next;
    // Seasonal decorations stay hidden while the waiting screen is shown.
    if (seasonal != null) seasonal.allow(next != Screen.STARTING);
    if (next != Screen.PIN) pinProfile = null;
    ui.appearance();
  }

  /**
   * Builds an object from alternating key and value arguments. For example, json("email", a) gives
   * {"email": a}. An odd count throws ArrayIndexOutOfBoundsException, and a non-string key throws
   * ClassCastException.
   */
  private static JSONObject json(Object... values) {
    JSONObject out = new JSONObject();
    try { for (int i = 0; i < values.length; i += 2) out.put((String) values[i], values[i + 1]); }
    catch (JSONException e) { throw new IllegalArgumentException(e); }
    return out;
  }

  /**
   * True when the response carries an error object whose code equals the given code.
   */
  private static boolean has(JSONObject answer, String code) {
    JSONObject error = answer == null ? null : answer.optJSONObject("error");
    return error != null && code.equals(error.optString("code"));
  }

  /**
   * Loads the household and routes by its shape. A pending pairing goes first. A missing household
   * key is an error, a null household leads to household creation, and an empty profile list leads
   * to first-profile setup. Otherwise the requested or remembered profile is opened, or else the
   * chooser is shown.
   */
  private void bootstrap() {
    enter(Screen.STARTING); ui.waiting(FrameLocale.text("Opening your household"));
    int stage = generation;
    accountHttp.get("/api/household?view=mobile", (response, problem) -> {
      if (stage != generation) return;
      if (problem != null) {
        // An expired session goes straight to sign-in with all account state cleared.
        if (has(response, "SESSION_EXPIRED")) { signedOut(); return; }
        JSONObject offline = has(response, "NETWORK_UNAVAILABLE")
            ? OfflineProfileAccess.available(this) : null;
        // Offline profile access survives only a network failure. Any other error clears it, so
        // downloads are offered only when the device is offline.
        if (!has(response, "NETWORK_UNAVAILABLE")) OfflineProfileAccess.clear(this);
        if (offline != null) {
          enter(Screen.ERROR); ui.start(FrameLocale.text("Downloads"), problem);
          ui.action(FrameLocale.text("Open downloads"), true,
              () -> OfflineLibraryActivity.open(this, offline));
          ui.action(FrameLocale.text("Try again"), false, this::bootstrap);
          ui.end(); return;
        }
        issue(FrameLocale.text("Couldn’t open your household"), problem, this::bootstrap);
        return;
      }
      home = response;
      OfflineProfileAccess.validateHome(this, response);
      JSONObject remembered = RememberedProfile.find(this, home);
      // A valid pairing invitation is handled before any profile is opened.
      if (validPair()) pair();
      else if (home == null || !home.has("household")) { incompleteHousehold(); return; }
      else if (home.isNull("household")) setup(false);
      else {
        JSONArray profiles = home.optJSONArray("profiles");
        if (home.optJSONObject("household") == null || profiles == null) {
          incompleteHousehold(); return;
        }
        if (profiles.length() == 0) setup(true);
        else if (returnProfile != null) {
          JSONObject choice = null;
          for (int i = 0; choice == null && i < profiles.length(); i++) {
            JSONObject candidate = profiles.optJSONObject(i);
            if (candidate != null && returnProfile.equals(candidate.optString("id"))
                && !candidate.optBoolean("plan_locked")) choice = candidate;
          }
          returnProfile = null;
          if (choice == null && remembered != null) {
            // A remembered PIN profile skips the PIN form only when the household reports it as
            // unlocked.
            if (remembered.optBoolean("pin_enabled")) {
              if (remembered.optBoolean("unlocked")) openCatalog(remembered);
              else pin(remembered);
            } else select(remembered, null);
          } else if (choice == null) profiles();
          else if (choice.optBoolean("pin_enabled") && !choice.optBoolean("unlocked")) pin(choice);
          else openCatalog(choice);
        } else {
          returnProfile = null;
          if (remembered != null) {
            if (remembered.optBoolean("pin_enabled")) {
              if (remembered.optBoolean("unlocked")) openCatalog(remembered);
              else pin(remembered);
            } else select(remembered, null);
          } else profiles();
        }
      }
    });
  }

  private void incompleteHousehold() {
    issue(FrameLocale.text("Couldn’t open your household"),
        FrameLocale.text("Your household details did not finish loading."), this::bootstrap);
  }

  /**
   * Clears offline access, pending remember ids, the household, the profile and returnProfile.
   * Casting is disconnected only when a household or profile was loaded.
   */
  private void signedOut() {
    OfflineProfileAccess.clear(this);
    pendingRememberHousehold = null;
    pendingRememberAccount = null;
    if (home != null || profile != null) MobileCast.disconnect();
    home = null;
    profile = null;
    returnProfile = null;
    signin("");
  }

  /**
   * Error screen whose primary action retries the failed step and whose secondary action asks to
   * sign out.
   */
  private void issue(String title, String detail, Runnable retry) {
    enter(Screen.ERROR);
    ui.start(title, detail);
    ui.action(FrameLocale.text("Try again"), true, retry);
    ui.action(FrameLocale.text("Sign out"), false, this::confirmSignout);
    ui.end();
  }

  private void signin(String message) { auth(false, message); }

  /** Shows the sign-in form, or the account creation form when {@code create} is set. */
  private void auth(boolean create, String message) {
    // The same form serves both modes; create adds the name field, the step line and the
    // early-access note.
    enter(create ? Screen.SIGNUP : Screen.SIGNIN);
    ui.start(FrameLocale.text(create ? "GET STARTED WITH FRAME" : "WELCOME BACK"),
        FrameLocale.text(create ? "Create your account." : "Sign in to FRAME."),
        create ? FrameLocale.text("One account for your household. A personal profile for everyone.")
            : validPair() ? FrameLocale.text("Sign in to approve your TV.")
                : validParty() ? FrameLocale.text("Sign in and choose a profile to join the watch party.")
                    : FrameLocale.text("Sign in to pick up where you left off."), true);
    if (create) {
      ui.fine(FrameLocale.text("01 · Create account     02 · Confirm email     03 · Set up your profile"));
      LinearLayout introduction = new LinearLayout(this);
      introduction.setOrientation(LinearLayout.VERTICAL);
      ui.add(introduction, 0);
      int stage = generation;
      // The early-access note is fetched afterwards into a placeholder at the top of the form. It
      // is dropped if the screen changed, the request failed, or earlyAccess is not true.
      accountHttp.get("/api/mobile/config", (config, problem) -> {
        if (stage != generation || problem != null || config == null
            || !config.optBoolean("earlyAccess")) return;
        TextView offer = ui.label(FrameLocale.text("Extra is complimentary during early access."), 12,
            MobileTheme.of(this).text);
        offer.setPadding(0, ui.dp(14), 0, 0);
        introduction.addView(offer);
        introduction.addView(ui.button(FrameLocale.text("What happens after early access?"), false,
            () -> new AlertDialog.Builder(this)
                .setTitle(FrameLocale.text("After early access"))
                .setMessage(FrameLocale.text("There’s no scheduled end date. A paid plan will be required to keep watching afterward. You’ll only be charged if you choose a plan and complete checkout."))
                .setPositiveButton(FrameLocale.text("See future plan prices"),
                    (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://streaming.example/pricing#plan-prices"))))
                .setNegativeButton(FrameLocale.text("Close"), null)
                .show()));
      });
    }
    EditText name = create ? ui.field(FrameLocale.text("Your name"),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 100, "") : null;
    EditText email = ui.field(FrameLocale.text("Email address"),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254, address);
    EditText password = ui.field(FrameLocale.text("Password"),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 128, "");
    if (create) password.setHint(FrameLocale.text("At least 12 characters"));
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      email.setAutofillHints(android.view.View.AUTOFILL_HINT_EMAIL_ADDRESS);
      password.setAutofillHints(create ? "newPassword"
          : android.view.View.AUTOFILL_HINT_PASSWORD);
    }
    // Checks in this order: email pattern, then name when creating, then a password of at least 12
    // characters. Success clears the password field. Sign-in then reloads the household, while
    // sign-up returns to sign-in with a prompt to confirm the email.
    Runnable submit = () -> {
      address = value(email);
      if (!android.util.Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
        email.setError(FrameLocale.text("Enter your email address."));
        return;
      }
      if (create && value(name).isEmpty()) {
        name.setError(FrameLocale.text("Enter your name.")); return;
      }
      String secret = password.getText().toString();
      // Length is counted in UTF-16 units, and the password is not trimmed, unlike the other
      // fields.
      if (secret.length() < 12) {
        password.setError(FrameLocale.text("Use at least 12 characters.")); return;
      }
      JSONObject body = json("action", create ? "signup" : "signin", "email", address, "password", secret);
      if (create) put(body, "name", value(name));
      postForm("/api/auth", body, FrameLocale.text(create ? "Creating account…" : "Signing in…"),
          response -> { password.setText(""); if (create) signin(FrameLocale.text("Open the confirmation email on this phone or tablet and choose Continue in FRAME.")); else bootstrap(); });
    };
    // Switching forms first copies the typed email into address, so the next form starts with it.
    if (!create) ui.action(FrameLocale.text("Forgot password?"), false,
        () -> { address = value(email); forgot(); });
    ui.action(FrameLocale.text(create ? "Create account" : "Sign in"), true, submit);
    ui.submit(password, submit);
    ui.action(FrameLocale.text(create ? "Already have an account? Sign in"
        : "New to FRAME? Create an account"), false,
        () -> { address = value(email); auth(!create, ""); });
    ui.fine(FrameLocale.format("{0}FRAME is a player for content you are authorized to access. No channels or subscriptions are included.",
        create ? FrameLocale.text("Confirm your email to start setting up your household. ") : ""));
    ui.end(); ui.message(message);
  }

  /**
   * Sends a recovery link for the typed email. The success message does not depend on the
   * response.
   */
  private void forgot() {
    enter(Screen.FORGOT);
    ui.start(FrameLocale.text("RESET YOUR PASSWORD"), FrameLocale.text("Let’s get you back in."),
        FrameLocale.text("Enter your account’s email address. We’ll send a link to choose a new password. Open the link on this device."), true);
    EditText email = ui.field(FrameLocale.text("Email address"), InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254, address);
    Runnable submit = () -> {
      address = value(email);
      if (!android.util.Patterns.EMAIL_ADDRESS.matcher(address).matches()) {
        email.setError(FrameLocale.text("Enter your email address.")); return;
      }
      postForm("/api/auth/recovery", json("email", address), FrameLocale.text("Sending…"),
          response -> signin(FrameLocale.text("If this email has a FRAME account, you’ll receive a reset link. Open it on this device and choose Continue in FRAME.")));
    };
    ui.submit(email, submit);
    ui.action(FrameLocale.text("Send reset link"), true, submit);
    ui.action(FrameLocale.text("Back to sign in"), false, () -> signin(""));
    ui.end();
  }

  /**
   * Sends the new password with PUT after checking its length and that both entries match. Success
   * drops the household and profile and returns to sign-in.
   */
  private void reset() {
    enter(Screen.RESET);
    ui.start(FrameLocale.text("Choose a new password"), FrameLocale.text("Use at least 12 characters."));
    EditText password = ui.field(FrameLocale.text("New password"), InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD, 128, "");
    EditText confirmation = ui.field(FrameLocale.text("Confirm password"), InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_PASSWORD, 128, "");
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      password.setAutofillHints("newPassword");
      confirmation.setAutofillHints("newPassword");
    }
    Runnable submit = () -> {
      String value = password.getText().toString();
      if (value.length() < 12) { password.setError(FrameLocale.text("Use at least 12 characters.")); return; }
      if (!value.equals(confirmation.getText().toString())) {
        confirmation.setError(FrameLocale.text("The passwords must match.")); return;
      }
      submit(FrameLocale.text("Updating password…"),
          result -> accountHttp.put("/api/auth/recovery", json("password", value), result),
          response -> {
            home = null; profile = null; returnProfile = null;
            signin(FrameLocale.text("Your password was changed. Sign in with your new password."));
          });
    };
    ui.action(FrameLocale.text("Save password"), true, submit);
    ui.submit(confirmation, submit);
    ui.end();
  }

  /**
   * With firstProfile false, the household and its first profile are created together. With
   * firstProfile true, only a profile is added to the existing household, which needs can_manage
   * or ownership. Any success reloads through bootstrap.
   */
  private void setup(boolean firstProfile) {
    enter(Screen.HOUSEHOLD);
    JSONObject household = home == null ? null : home.optJSONObject("household");
    // Ownership is judged by comparing owner_id with the household response's account_id.
    if (firstProfile && (household == null || (!household.optBoolean("can_manage")
        && !household.optString("owner_id").equals(home.optString("account_id"))))) {
      issue(FrameLocale.text("No profiles yet"), FrameLocale.text("Ask your household owner to add a profile."), this::bootstrap);
      return;
    }
    ui.start(FrameLocale.text(firstProfile ? "YOUR HOUSEHOLD" : "01 / YOUR HOUSEHOLD"),
        FrameLocale.text(firstProfile ? "Create a profile" : "Give your home\na little character."),
        FrameLocale.text("Your household keeps your sources together. Each person gets their own favorites, lists, and viewing history."), false);
    EditText house = firstProfile ? null : ui.field(FrameLocale.text("Household name"),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 80, FrameLocale.text("Our home"));
    EditText person = ui.field(FrameLocale.text(firstProfile ? "Profile name" : "Your first profile"),
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 40, "");
    Runnable submit = () -> {
      if (!firstProfile && value(house).isEmpty()) { house.setError(FrameLocale.text("Enter a household name.")); return; }
      if (value(person).isEmpty()) { person.setError(FrameLocale.text("Enter a profile name.")); return; }
      // A first profile is posted with a fixed colour.
      postForm(firstProfile ? "/api/profiles" : "/api/household",
          firstProfile ? json("householdId", household.optString("id"), "name", value(person), "color", "#73a469") : json("name", value(house), "profileName", value(person)),
          FrameLocale.text("Saving…"), response -> bootstrap());
    };
    ui.action(FrameLocale.text(firstProfile ? "Create profile" : "Create your home"), true, submit);
    ui.submit(person, submit);
    ui.action(FrameLocale.text("Help"), false, () -> MobileSettings.open(this,
        home == null ? new JSONObject() : home, new JSONObject(), accountHttp, "/app/help"));
    if (home != null && home.optBoolean("adminAccess")) ui.action(FrameLocale.text("Admin panel"), false,
        () -> MobileSettings.open(this, home, new JSONObject(), accountHttp, "/app/admin"));
    ui.action(FrameLocale.text("Sign out"), false, this::confirmSignout);
    ui.end();
  }
  /**
   * Trimmed text of a field. Every field read through it is judged empty after trimming.
   */
  private static String value(EditText field) { return field.getText().toString().trim(); }
  /**
   * Puts one value and turns the checked JSONException into an unchecked one.
   */
  static void put(JSONObject body, String key, Object value) {
    try { body.put(key, value); }
    catch (JSONException e) { throw new IllegalArgumentException(e); }
  }

  /**
   * Default failure handling shows the problem in the form's message area.
   */
  private void submit(String caption, Send send, Success callback) {
    submit(caption, send, callback, (response, problem) -> ui.message(problem));
  }

  /**
   * Runs one form request at a time. While busy, new submits are ignored. It hides the keyboard,
   * shows the caption, and on reply clears busy and calls callback or failure. Replies that arrive
   * after a screen change or while finishing are dropped; enter has already cleared busy in that
   * case.
   */
  private void submit(String caption, Send send, Success callback, TvHttp.Result failure) {
    if (busy) return;
    busy = true;
    int stage = generation;
    View focus = getCurrentFocus();
    if (focus != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(focus.getWindowToken(), 0);
    ui.message(caption);
    send.run((response, problem) -> {
      if (stage != generation || isFinishing()) return;
      busy = false;
      if (problem != null) failure.complete(response, problem);
      else callback.run(response);
    });
  }

  /**
   * POSTs the body to the path through accountHttp and reports through submit.
   */
  private void postForm(String path, JSONObject body, String caption, Success callback) {
    submit(caption, result -> accountHttp.post(path, body, result), callback);
  }

  /**
   * Shows the chooser and clears offline access and the open profile. With no profiles it falls
   * back to setup, creating only a profile when the household exists.
   */
  private void profiles() {
    OfflineProfileAccess.clear(this);
    profileSettingsAfterPin = false;
    enter(Screen.PROFILES); profile = null;
    JSONObject household = home.optJSONObject("household");
    JSONArray profiles = home.optJSONArray("profiles");
    if (household == null || profiles == null || profiles.length() == 0) {
      setup(household != null); return;
    }
    MobileProfileChooser chooser = new MobileProfileChooser(this, ui,
        household.optString("name", FrameLocale.text("Your household")), profiles, null, validParty(),
        (choice, openSettings) -> {
          // Picks are ignored while a request is in flight. Plan-locked profiles only raise a
          // toast. The openSettings flag is kept until the profile opens.
          if (!busy && choice != null) {
    if (choice.optBoolean("plan_locked")) {
      toast(FrameLocale.text("This profile is locked by your plan.")); return;
    }
      profileSettingsAfterPin = openSettings;
      if (choice.optBoolean("pin_enabled")) pin(choice); else select(choice, null); }
        }, () -> {});
    // Adds a hidden notice label, announced politely to accessibility services, to the chooser
    // content and stores it as ui.notice.
    ui.notice = ui.label("", 14, MobileTheme.of(this).accent);
    ui.notice.setVisibility(View.GONE);
    ui.notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    chooser.content.addView(ui.notice);
    ui.root(chooser);
  }

  private void pin(JSONObject chosen) { pin(chosen, false); }

  /**
   * Two modes share one form. Normally 4 to 6 digits unlock the profile through select. In
   * recovery, the household owner's account password resets the PIN, and the same profile then
   * reopens through returnProfile and bootstrap. Only a managing account sees the toggle between
   * the modes.
   */
  private void pin(JSONObject chosen, boolean recover) {
    enter(Screen.PIN); pinProfile = chosen; recoveringPin = recover;
    ui.start(FrameLocale.format("{0} is locked.", chosen.optString("name")),
        recover ? FrameLocale.text("The household owner can remove a forgotten PIN with their account password.")
        : FrameLocale.text("Enter this profile’s PIN to continue."));
    View avatar = MobileProfileChooser.avatar(this, ui, chosen, 62);
    ui.form.addView(avatar, 0, new LinearLayout.LayoutParams(ui.dp(62), ui.dp(62)));
    EditText value = ui.field(FrameLocale.text(recover ? "Household owner’s account password"
        : "Profile PIN"),
        recover ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
            : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
        recover ? 256 : 6, "");
    Runnable submit = () -> {
      if (recover) {
        String password = value.getText().toString();
        if (password.isEmpty()) { value.setError(FrameLocale.text("Enter your account password.")); return; }
        postForm("/api/profile-pin", json("profileId", chosen.optString("id"), "action", "reset", "password", password),
            FrameLocale.text("Resetting PIN…"), response -> { value.setText(""); returnProfile = chosen.optString("id"); bootstrap(); });
        return;
      }
      String entered = value(value);
      // "0123" passes; "123" and "12a4" are rejected. The field itself caps input at 6 characters.
      if (!entered.matches("[0-9]{4,6}")) { value.setError(FrameLocale.text("Use 4 to 6 digits.")); return; }
      select(chosen, entered);
    };
    ui.action(FrameLocale.text(recover ? "Reset PIN" : "Unlock profile"), true, submit);
    ui.submit(value, submit);
    ui.action(FrameLocale.text("Choose another profile"), false, this::profiles);
    JSONObject household = home.optJSONObject("household");
    if (household != null && household.optBoolean("can_manage"))
      ui.action(FrameLocale.text(recover ? "Use PIN" : "Forgot PIN?"), false,
          () -> pin(chosen, !recover));
    ui.end();
  }

  /**
   * Asks the server to switch to the profile, adding the PIN when one was entered. On failure an
   * expired session signs out. When reached from the waiting screen, as with an automatic
   * remembered pick, there is no form, so a full error screen is shown; otherwise the problem
   * appears inline.
   */
  private void select(JSONObject chosen, String enteredPin) {
    JSONObject body = json("action", "switch", "profileId", chosen.optString("id"));
    if (enteredPin != null) put(body, "pin", enteredPin);
    submit(FrameLocale.text("Opening profile…"), result -> accountHttp.post("/api/profile-pin", body, result),
        response -> openCatalog(chosen), (response, problem) -> {
          if (has(response, "SESSION_EXPIRED")) { signedOut(); return; }
          if (screen == Screen.STARTING) {
            enter(Screen.ERROR);
            ui.start(FrameLocale.text("Couldn’t open your profile"), problem);
            ui.action(FrameLocale.text("Try again"), true, this::bootstrap);
            ui.action(FrameLocale.text("Choose another profile"), false, this::profiles);
            ui.end();
          } else ui.message(problem);
        });
  }

  /**
   * Builds the catalog's profile by copying the chosen object through its text, so the added
   * fields never touch home's profile list. It then adds the household-wide data. A missing
   * household, sources, profiles or account_id throws and shows an error instead of the catalog.
   */
  private void openCatalog(JSONObject chosen) {
    enter(Screen.CATALOG);
    try {
      profile = new JSONObject(chosen.toString());
      profile.put("household", home.getJSONObject("household"));
      profile.put("catalog_mode", home.getJSONObject("household")
          .optString("catalog_mode", "device"));
      profile.put("sources", home.getJSONArray("sources"));
      profile.put("profiles", home.getJSONArray("profiles"));
      profile.put("account_id", home.getString("account_id"));
      put(profile, "adminAccess", home.optBoolean("adminAccess"));
      put(profile, "subscription", home.optJSONObject("subscription"));
    } catch (JSONException problem) {
      issue(FrameLocale.text("Couldn’t open your profile"), FrameLocale.text("Refresh your household and try again."),
          this::bootstrap);
      return;
    }
    OfflineProfileAccess.opened(this, profile);
    // Saves the remember choice that was deferred from the chooser, now that a concrete profile id
    // exists.
    if (rememberProfileChecked()) {
      RememberedProfile.save(this, home, profile.optString("id"));
    }
    pendingRememberHousehold = null;
    pendingRememberAccount = null;
    // Each catalog session has its own client, closed in leaveCatalog.
    libraryHttp = createHttp();
    catalogSurface();
    MobileParty.bind(this, profile, accountHttp);
    refreshNotifications();
    enterDestination();
  }

  /**
   * Builds the top bar and the catalog stage. The bar's controls are placed for phones at first
   * and switched by width tier on layout. The stage stacks the catalog with the cast mini player
   * kept above the catalog's bottom navigation.
   */
  private void catalogSurface() {
    MobileTheme theme = MobileTheme.of(this);
    LinearLayout shell = new LinearLayout(this);
    shell.setOrientation(LinearLayout.VERTICAL);
    shell.setBackgroundColor(theme.bg);
    FrameLayout bar = new FrameLayout(this);
    mobileBar = bar; barHidden = false; scrollIntent = 0;
    LinearLayout brand = new LinearLayout(this); brand.setGravity(android.view.Gravity.CENTER_VERTICAL);
    View cast = MobileCast.button(this);
    brand.addView(cast, ui.dp(44), ui.dp(48));
    View party = new MobileEntryIcon(this, MobileEntryIcon.Shape.PARTY,
        FrameLocale.text("Watch party"), () -> MobileParty.show(this));
    brand.addView(party, ui.dp(44), ui.dp(48));
    if (home.optBoolean("adminAccess")) {
      ImageButton edit = new ImageButton(this);
      edit.setImageResource(R.drawable.frame_pencil); edit.setBackgroundColor(Color.TRANSPARENT);
      edit.setColorFilter(theme.text);
      edit.setContentDescription(FrameLocale.text("Edit interface text"));
      edit.setOnClickListener(ignored -> {
        boolean enabled = MobileCopy.toggle(this, accountHttp);
        edit.setSelected(enabled);
        edit.setColorFilter(enabled ? theme.accent : theme.text);
        edit.setContentDescription(FrameLocale.text(enabled ? "Stop editing interface text"
            : "Edit interface text"));
      });
      brand.addView(edit, ui.dp(40), ui.dp(48));
    }
    TextView tagline = ui.label("", 16, theme.text);
    MobileCopy.bind(tagline, "app.tagline", "Your evening, sorted.");
    tagline.setOnClickListener(ignored -> openRoute("/app/settings/changelog"));
    brand.addView(tagline);
    View logo = ui.logo(); logo.setContentDescription(FrameLocale.text("FRAME home"));
    logo.setOnClickListener(ignored -> openRoute("/app"));
    mobileBar.addView(logo, new FrameLayout.LayoutParams(ui.dp(39), ui.dp(35),
        android.view.Gravity.CENTER));
    mobileBar.addView(brand, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL));
    alerts = new MobileEntryIcon(this, MobileEntryIcon.Shape.BELL,
        FrameLocale.text("Notifications"), () -> openRoute("/app/notifications"));
    FrameLayout.LayoutParams notificationPosition = endSlot(88);
    mobileBar.addView(alerts, notificationPosition);
    MobileEntryIcon settings = new MobileEntryIcon(this, MobileEntryIcon.Shape.SETTINGS,
        FrameLocale.text("Settings"), this::openSettings);
    mobileBar.addView(settings, endSlot(44));
    Button help = ui.button(FrameLocale.text("Help"), false, () -> openRoute("/app/help"));
    mobileBar.addView(help, new FrameLayout.LayoutParams(ui.dp(76), ui.dp(48),
        android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL));
    FrameLayout account = new FrameLayout(this);
    account.setContentDescription(FrameLocale.format("Switch profile, current profile {0}",
        profile.optString("name")));
    account.addView(MobileProfileChooser.avatar(this, ui, profile, 32),
        new FrameLayout.LayoutParams(ui.dp(32), ui.dp(32), android.view.Gravity.CENTER));
    account.setOnClickListener(ignored -> switchProfile());
    account.setFocusable(true);
    mobileBar.addView(account, endSlot(0));
    shell.addView(mobileBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(68)));
    // Held in an array so the listener can change it. The initial -1 makes the first layout always
    // apply a tier.
    int[] lastTier = new int[]{-1};
    mobileBar.addOnLayoutChangeListener((ignored, left, top, right, bottom,
                                         oldLeft, oldTop, oldRight, oldBottom) -> {
      // Ignores layouts after this bar has been replaced or the catalog torn down.
      if (mobileBar != bar || alerts == null) return;
      // 0: phone width, 1: tablet width, 2: wide screen
      int tier = right - left <= ui.dp(760) ? 0
          : right - left <= ui.dp(1150) ? 1 : 2;
      if (tier == lastTier[0]) return;
      lastTier[0] = tier;
      boolean wide = tier > 0;
      // For example, a bar 800dp wide is tier 1: left padding 214dp, height 70dp, and the bell
      // 82dp from the end. At 700dp it is tier 0 with 5dp padding and 68dp height.
      notificationPosition.setMarginEnd(ui.dp(wide ? 82 : 88));
      alerts.setLayoutParams(notificationPosition);
      bar.setPadding(ui.dp(wide ? (tier == 1 ? 214 : 242) : 5), 0,
          ui.dp(wide ? 24 : 5), 0);
      bar.getLayoutParams().height = ui.dp(wide ? 70 : 68);
      // A tier change cancels any hide animation and shows the bar fully, so the auto-hide state
      // starts over.
      if (barMotion != null) barMotion.cancel();
      bar.setAlpha(1f); barHidden = false; scrollIntent = 0;
      for (View item : new View[]{logo, party, settings, account})
        item.setVisibility(wide ? View.GONE : View.VISIBLE);
      cast.setVisibility(wide ? View.GONE : View.VISIBLE);
      help.setVisibility(wide ? View.VISIBLE : View.GONE);
      tagline.setVisibility(wide ? View.VISIBLE : View.GONE);
      // Posted because the layout request is made from inside a layout pass.
      bar.post(bar::requestLayout);
    });
    library = new TvCatalog(this, profile, this, true);
    FrameLayout stage = new FrameLayout(this);
    stage.addView(library.view(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    View mini = MobileCast.mini(this);
    stage.addView(mini, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.END | android.view.Gravity.BOTTOM));
    // Keeps the mini player at the lower end, no wider than 420dp or the stage width minus 20dp
    // (at least 1px), and raised by the catalog's bottom navigation height plus 10dp. For example,
    // a 360dp stage gives a width of 340dp. Params are reassigned only on change, so layout does
    // not loop.
    stage.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
      if (library == null) return;
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mini.getLayoutParams();
      int inset = ui.dp(10);
      int maximumWidth = Math.max(1, stage.getWidth() - inset * 2);
      int availableWidth = Math.min(ui.dp(420), maximumWidth);
      int clearBottomNavigation = library.bottomNavigationHeight() + inset;
      if (params.width != availableWidth
          || params.bottomMargin != clearBottomNavigation) {
        params.width = availableWidth; params.bottomMargin = clearBottomNavigation;
        params.rightMargin = inset; mini.setLayoutParams(params);
      }
    });
    shell.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    ui.root(shell);
  }

  /**
   * A 44 by 48dp slot at the end edge. Margins of 0, 44 and 88dp place the account, settings and
   * bell icons side by side from the end.
   */
  private FrameLayout.LayoutParams endSlot(int margin) {
    FrameLayout.LayoutParams slot = new FrameLayout.LayoutParams(ui.dp(44), ui.dp(48),
        android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
    slot.setMarginEnd(ui.dp(margin));
    return slot;
  }

  /**
   * Picks one landing action after the catalog opens, in this priority: a settings route saved
   * before a reload for the same profile, then profile settings requested from the chooser, then a
   * pending party invite, then a shared title. Failing those, it starts the automatic guide when
   * the profile qualifies.
   */
  private void enterDestination() {
    String route = settingsAfterReload;
    if (route != null) {
      boolean sameProfile = profile.optString("id").equals(settingsProfileId);
      settingsProfileId = null;
      settingsAfterReload = null;
      if (sameProfile) { openRoute(route); return; }
    }
    if (profileSettingsAfterPin) {
      profileSettingsAfterPin = false;
      openRoute("/app/settings/profiles");
      return;
    }
    if (validParty()) { deliverInvite(); return; }
    String title = sharedTitle;
    if (title != null) {
      sharedTitle = null;
      library.openPage(title);
      return;
    }
    if (MobileEntryOnboarding.automatic(profile)) startGuide(false);
  }

  /**
   * Replaces any running guide; it does nothing without a catalog.
   */
  private void startGuide(boolean manual) {
    if (library == null) return;
    if (guide != null) guide.close();
    guide = new MobileEntryOnboarding(this, profile, library);
    guide.start(manual);
  }

  void onboarding() { startGuide(true); }

  /**
   * Re-arms the 30-second poll only while the activity is at least started, after removing any
   * queued run so just one stays pending. It fetches the unread count through the catalog client.
   * A reply is dropped if the bell was replaced in the meantime.
   */
  void refreshNotifications() {
    notificationClock.removeCallbacks(pollNotifications);
    if (alerts == null || library == null || profile == null) return;
    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
      notificationClock.postDelayed(pollNotifications, 30_000L);
    }
    MobileEntryIcon current = alerts;
    get("/api/notifications?profile=" + profile.optString("id"), (response, problem) -> {
      if (current != alerts || response == null || library == null) return;
      current.unread(response.optInt("unread"));
      library.chromeAvailability(response.optBoolean("globalChatEnabled"),
          response.optBoolean("liveSupportEnabled"));
    });
  }
  void bindAvatar(ImageView target, String relativeOrData) {
    avatars.bind(target, relativeOrData, "");
  }
  /**
   * Auto-hides the bar only at phone width (up to 760dp) and with no settings panel open. A change
   * of direction discards the sum. For example, when ui.dp(22) is 22px, downward deltas of 10, 10
   * and 5 reach 25 and hide the bar. An upward sum beyond ui.dp(4) shows it again.
   */
  @Override public void onContentScroll(int deltaY) {
    if (mobileBar == null || mobileBar.getWidth() > ui.dp(760)
        || activeSettings != null || deltaY == 0) return;
    if ((deltaY > 0 && scrollIntent < 0) || (deltaY < 0 && scrollIntent > 0)) {
      scrollIntent = 0;
    }
    scrollIntent += deltaY;
    if (scrollIntent > ui.dp(22) && !barHidden) showMobileBar(false);
    else if (scrollIntent < -ui.dp(4) && barHidden) showMobileBar(true);
  }
  /**
   * Animates the height from its current value to 0 or 68dp over 215ms, with alpha following
   * height. For example, 34 of 68dp gives alpha 0.5. Updates stop once the bar is replaced.
   */
  private void showMobileBar(boolean show) {
    FrameLayout bar = mobileBar;
    if (bar == null) return;
    if (barMotion != null) barMotion.cancel();
    barHidden = !show; scrollIntent = 0;
    int fullHeight = ui.dp(68); int target = show ? fullHeight : 0;
    barMotion = ValueAnimator.ofInt(bar.getHeight(), target);
    barMotion.setDuration(215);
    barMotion.setInterpolator(new android.view.animation.DecelerateInterpolator(1.6f));
    barMotion.addUpdateListener(animation -> {
      if (bar != mobileBar) return;
      int height = (Integer) animation.getAnimatedValue();
      bar.setAlpha((float) height / fullHeight);
      ViewGroup.LayoutParams params = bar.getLayoutParams();
      params.height = height; bar.setLayoutParams(params);
    });
    barMotion.start();
  }
  @Override public void openSettings() {
    if (profile != null && library != null) MobileSettings.show(this, home, profile, accountHttp);
  }
  @Override public void watchParty(JSONObject item) {
    if (library == null) return;
    if (item == null) MobileParty.show(this);
    else MobileParty.start(this, profile, item);
  }
  void findPartyTitle(String title) { if (library != null) library.searchTitle(title); }

  /**
   * Drops any query or fragment before matching. For example, "/app/help?x=1" matches "/app/help"
   * and opens in settings, but the full route is passed on. The admin route needs adminAccess, the
   * party and cast routes open their own UI, and any other route goes to the catalog.
   */
  @Override public boolean openRoute(String route) {
    if (library == null || route == null) return false;
    String path = route.split("[?#]", 2)[0];
    if (path.equals("/app/settings") || path.startsWith("/app/settings/")
        || path.matches("/(?:subscription|help|app/(?:admin|subscription|help"
        + "|notifications|chat|global-chat|support))")) {
      if (path.equals("/app/admin") && !home.optBoolean("adminAccess")) return false;
      MobileSettings.open(this, home, profile, accountHttp, route);
      return true;
    }
    if (path.equals("/app/party")) { MobileParty.show(this); return true; }
    if (path.equals("/app/cast")) {
      AlertDialog dialog = new AlertDialog.Builder(this)
          .setTitle(FrameLocale.text("Cast to a TV")).setView(MobileCast.button(this))
          .setNegativeButton(FrameLocale.text("Close"), null).create();
      manageProfileWindow(dialog);
      dialog.show(); return true;
    }
    return library.openPage(route);
  }

  /**
   * Expiry is checked lazily: an invite read at or after its deadline is dropped here.
   */
  private boolean validParty() {
    if (partyInvite != null && SystemClock.elapsedRealtime() >= partyDeadline) partyInvite = null;
    return partyInvite != null;
  }

  /**
   * Consumes the invite so it is delivered at most once.
   */
  private void deliverInvite() {
    if (library == null || !validParty()) return;
    String token = partyInvite; partyInvite = null;
    MobileParty.invite(this, token);
  }

  /** Opens the QR scanner used for TV pairing. */
  public void scanTv() { startActivityForResult(new Intent(this, ScanActivity.class), SCAN); }

  /**
   * Only a successful scan carrying a pairing link is used. Pairing then runs at once when a
   * household is loaded, or after bootstrap loads one.
   */
  @Override protected void onActivityResult(int requestCode, int result, Intent data) {
    super.onActivityResult(requestCode, result, data);
    if (requestCode != SCAN || result != RESULT_OK || data == null
        || !FrameLinks.isPair(data.getDataString())) return;
    rememberPair(data.getDataString());
    if (home != null) pair(); else bootstrap();
  }

  /**
   * Keeps the text after the first '#'. With no '#', indexOf gives -1, so the whole link is kept.
   * The invitation lasts ten minutes.
   */
  private void rememberPair(String link) {
    invitation = link.substring(link.indexOf('#') + 1);
    pairDeadline = SystemClock.elapsedRealtime() + 10 * 60 * 1000L;
  }

  private boolean validPair() {
    if (invitation != null && SystemClock.elapsedRealtime() >= pairDeadline) invitation = null;
    return invitation != null;
  }

  /** Asks for the code shown on the TV and approves or declines its sign-in. */
  private void pair() {
    if (!validPair()) { bootstrap(); return; }
    // Records the open profile so bootstrap returns to it after pairing.
    if (profile != null) returnProfile = profile.optString("id");
    enter(Screen.PAIR);
    // Names the account by its email, then by the typed address, then by the household name. With
    // none of these, generic wording is used.
    String name = home.isNull("email") ? address : home.optString("email");
    JSONObject household = home.optJSONObject("household");
    if (name.isEmpty() && household != null) name = household.optString("name");
    ui.start(FrameLocale.text("Sign in on your TV"),
        FrameLocale.format("Enter the six digits shown on your TV to sign it in{0}.",
            name.isEmpty() ? FrameLocale.text(" to your account")
                : FrameLocale.format(" as {0}", name)));
    EditText code = ui.field(FrameLocale.text("TV code"), InputType.TYPE_CLASS_NUMBER, 6, "");
    Runnable submit = () -> {
      // Expiry is checked again at submit time, since the form may stay open past the deadline.
      if (!validPair()) { toast(FrameLocale.text("This invitation expired. Scan a fresh QR code.")); bootstrap(); return; }
      if (!value(code).matches("[0-9]{6}")) { code.setError(FrameLocale.text("Enter all six digits.")); return; }
      postForm("/api/tv/pair", json("action", "approve", "invitation", invitation, "code", value(code)),
          FrameLocale.text("Signing in your TV…"), response -> {
        // The invitation is cleared after any answer, since the server has decided it either way.
        String state = response == null ? "" : response.optString("state"); invitation = null;
        toast("approved".equals(state) ? FrameLocale.text("TV approved. Choose a profile on your TV.")
            : FrameLocale.text("This invitation is no longer active.")); bootstrap();
      });
    };
    ui.action(FrameLocale.text("Approve TV sign-in"), true, submit);
    ui.submit(code, submit);
    ui.action(FrameLocale.text("Decline"), false, () -> {
      if (!validPair()) { bootstrap(); return; }
      postForm("/api/tv/pair", json("action", "deny", "invitation", invitation), FrameLocale.text("Declining…"),
          response -> { invitation = null; bootstrap(); });
    });
    ui.end();
  }

  /**
   * Reloads the household and reopens the current profile through returnProfile.
   */
  public void reloadProfile() {
    if (profile != null) returnProfile = profile.optString("id");
    bootstrap();
  }

  /**
   * Settings route and profile id are written into the saved state by onSaveInstanceState. After
   * recreate, onCreate restores them and enterDestination reopens the same settings page. It
   * expects an open profile.
   */
  void changeInterfaceLanguage(String language, String settings) {
    if (FrameLocale.choice(this).equals(language)) return;
    FrameLocale.choose(this, language);
    settingsAfterReload = settings;
    settingsProfileId = profile.optString("id");
    recreate();
  }

  /**
   * Like a language change without recreation: reload, then reopen the given settings route for
   * this profile.
   */
  void reloadSettings(String settings) {
    if (profile == null) return;
    settingsAfterReload = settings;
    settingsProfileId = profile.optString("id");
    reloadProfile();
  }

  /**
   * Only one settings panel is attached at a time; a previous one is closed first.
   */
  void attachSettings(MobilePanel settings) {
    if (activeSettings != null) activeSettings.closePanel();
    activeSettings = settings;
    library.showExternalPage(settings.frame, settings::closePanel);
  }

  /**
   * Ignores a panel that is no longer the active one.
   */
  void detachSettings(MobilePanel settings) {
    if (activeSettings != settings) return;
    activeSettings = null;
    if (library != null) library.dismissExternalPage(settings.frame);
  }

  void renderCategories(LinearLayout content) { if (library != null) library.renderCategories(content); }
  void renderCategoryGroups(LinearLayout content) { if (library != null) library.renderCategoryGroups(content); }

  /** Shows the profile chooser over the catalog. */
  @Override public void switchProfile() {
    // Without an open catalog, it falls back to the full-screen chooser. Picking the current or a
    // plan-locked profile only closes the dialog.
    if (busy) return;
    if (profile == null || library == null || home == null) { profiles(); return; }
    Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    JSONObject household = home.optJSONObject("household");
    View content = new MobileProfileChooser(this, ui,
        household.optString("name", FrameLocale.text("Your household")),
        home.optJSONArray("profiles"), profile, false,
        (choice, openSettings) -> {
      dialog.dismiss();
      if (choice == null || choice.optBoolean("plan_locked")
          || choice.optString("id").equals(profile.optString("id"))) return;
      closePreviousProfile(choice);
    }, dialog::dismiss);
    dialog.setContentView(content);
    manageProfileWindow(dialog);
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(android.R.color.transparent);
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
  }

  /** True when the household's subscription is enabled. */
  boolean hasMembership() {
    // Reads subscription.enabled from the last household response; false when nothing is loaded.
    return home != null && home.optJSONObject("subscription") != null
        && home.optJSONObject("subscription").optBoolean("enabled");
  }

  /**
   * Drops pending return, party and shared-title targets so they do not apply to the new profile,
   * then disconnects casting and locks the old profile.
   */
  private void closePreviousProfile(JSONObject chosen) {
    returnProfile = null;
    partyInvite = null;
    sharedTitle = null;
    if (profile == null) { bootstrap(); return; }
    String previous = profile.optString("id");
    profile = null;
    MobileCast.disconnect();
    lockPreviousProfile(previous, chosen);
  }

  /**
   * Locks the previous profile on the server before opening the new one. A retry repeats the lock
   * with both profiles, and success continues with PIN entry or select.
   */
  private void lockPreviousProfile(String previous, JSONObject chosen) {
    enter(Screen.STARTING); ui.waiting(FrameLocale.text("Switching profile"));
    int stage = generation;
    accountHttp.post("/api/profile-pin", json("action", "lock", "profileId", previous),
        (response, problem) -> {
          if (stage != generation) return;
          if (problem != null) {
            if (has(response, "SESSION_EXPIRED")) signedOut();
            else issue(FrameLocale.text("Couldn’t lock the previous profile"), problem,
                () -> lockPreviousProfile(previous, chosen));
            return;
          }
          if (chosen.optBoolean("pin_enabled")) pin(chosen); else select(chosen, null);
        });
  }

  /**
   * Ignored while a request is in flight. Sign-out happens only after confirmation.
   */
  void confirmSignout() {
    if (busy) return;
    new AlertDialog.Builder(this).setTitle(FrameLocale.text("Sign out of FRAME?"))
        .setMessage(FrameLocale.text("Signing out removes this account’s downloads from this device."))
        .setNegativeButton(FrameLocale.text("Cancel"), null)
        .setPositiveButton(FrameLocale.text("Sign out"), (dialog, which) -> signout()).show();
  }

  /**
   * The account that owns downloads is read before anything is cleared. Downloads, pending links,
   * the typed address and the device catalog cache are removed only after the server confirms. The
   * extra action lets a failed sign-out be retried once nothing is in flight.
   */
  private void signout() {
    String ownerAccount = OfflineProfileAccess.account(this, home);
    rememberProfile(false, null);
    MobileCast.disconnect();
    enter(Screen.STARTING);
    ui.waiting(FrameLocale.text("Signing out"));
    postForm("/api/auth", json("action", "signout"), FrameLocale.text("Signing out…"),
        response -> { OfflineDownloads.signOutAccount(this, ownerAccount); invitation = null;
          partyInvite = null; sharedTitle = null; address = "";
          TvCatalog.clearDeviceCache(this); signedOut(); });
    ui.action(FrameLocale.text("Try again"), false, () -> { if (!busy) signout(); });
  }

  String playingVariantsKey(JSONObject item) {
    return library == null ? "" : library.playingVariantsKey(item);
  }
  /**
   * openedPlayer blocks a second launch until onResume resets it.
   */
  @Override public void play(JSONObject item) {
    if (profile == null || openedPlayer) return;
    openedPlayer = true;
    MobilePlayerActivity.launch(this, profile, item);
  }

  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration); refreshAppearance();
  }
  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // Posted so the check runs after the focus change has been handled.
    if (focused && ui != null) ui.shell.post(this::refreshAppearance);
  }
  void showUpdatedTheme() { refreshAppearance(); openRoute("/app/settings/appearance"); }
  /**
   * Called by the seasonal decorations. It fetches the theme list, caches it, and refreshes the
   * appearance unless the activity is closing.
   */
  private void refreshThemes() {
    if (accountHttp == null || isDestroyed() || isFinishing()) return;
    accountHttp.get("/api/themes", (response, failure) -> {
      if (failure != null || isDestroyed() || isFinishing()) return;
      MobileTheme.cache(this, response);
      refreshAppearance();
    });
  }

  /**
   * Rebuilds the current screen when the palette has changed, never while a request is in flight.
   * Form screens are rebuilt with the typed draft restored. The waiting and error screens are left
   * as they are.
   */
  private void refreshAppearance() {
    if (seasonal != null) seasonal.update();
    if (ui == null || isDestroyed() || isFinishing() || screen == null || busy
        || !ui.paletteChanged()) return;
    if (screen == Screen.CATALOG) {
      // The catalog is rebuilt only when no player, settings panel, profile window or setup
      // guide would be lost. Its view state is saved before closing and restored after.
      if (library == null || profile == null || openedPlayer || activeSettings != null
          || !profileWindows.isEmpty() || guide != null && guide.showing()) {
        return;
      }
      // The catalog's view state is saved before closing and restored into the new catalog.
      // Notification polling then restarts for the new bell.
      JSONObject state = library.saveTvView();
      library.close(); MobileCopy.clearEditor(this); ui.appearance();
      catalogSurface(); library.restoreTvView(state);
      refreshNotifications();
      return;
    }
    // The chooser is rebuilt without a draft.
    if (screen == Screen.PROFILES) { profiles(); return; }
    MobileEntryViews.Draft draft = ui.draft();
    switch (screen) {
      case SIGNIN: signin(""); break;
      case SIGNUP: auth(true, ""); break;
      case FORGOT: forgot(); break;
      case RESET: reset(); break;
      case PIN:
        if (pinProfile == null) return;
        pin(pinProfile, recoveringPin); break;
      case HOUSEHOLD:
        // The same setup variant is chosen again: first-profile when a household exists.
        JSONObject household = home == null ? null : home.optJSONObject("household");
        setup(household != null); break;
      case PAIR: pair(); break;
      default: return;
    }
    ui.restore(draft);
  }

  @Override protected void onStart() {
    super.onStart(); MobileCast.catalogVisible(this, true);
  }

  @Override protected void onStop() {
    MobileCast.catalogVisible(this, false); super.onStop();
  }

  /**
   * Pausing stops the notification poll, the published-text feed and seasonal motion, and removes
   * the start-up overlay for good.
   */
  @Override protected void onPause() {
    if (seasonal != null) seasonal.pause();
    AndroidUpdates.pause(this);
    if (opening != null) { opening.dismiss(); opening = null; }
    if (library != null) library.cancelPlaybackTransition();
    if (publishedCopy != null) publishedCopy.stop();
    notificationClock.removeCallbacks(pollNotifications);
    super.onPause();
  }
  @Override protected void onResume() {
    super.onResume(); if (seasonal != null) seasonal.resume(); AndroidUpdates.resume(this);
    if (publishedCopy != null) publishedCopy.start();
    // Restarts the notification poll stopped in onPause. Returning from the player also refreshes
    // the catalog once.
    if (library != null) refreshNotifications();
    if (openedPlayer && library != null) { openedPlayer = false; library.refreshAfterPlayback(); }
  }

  /**
   * Catalog requests are dropped silently when no catalog client exists.
   */
  @Override public void get(String path, TvCatalog.Result result) {
    if (libraryHttp != null) libraryHttp.get(path, scoped(result));
  }
  @Override public void post(String path, JSONObject body, TvCatalog.Result result) {
    if (libraryHttp != null) libraryHttp.post(path, body, scoped(result));
  }
  @Override public void patch(String path, JSONObject body, TvCatalog.Result result) {
    if (libraryHttp != null) libraryHttp.patch(path, body, scoped(result));
  }
  /**
   * Wraps a catalog callback so it runs only if the screen has not changed. An expired session
   * signs out. A locked profile drops the profile and reloads the household, which routes to PIN
   * entry or the chooser. The callback is not called in these cases.
   */
  private TvHttp.Result scoped(TvCatalog.Result result) {
    int stage = generation;
    return (response, problem) -> {
      if (stage != generation) return;
      if (problem != null && has(response, "SESSION_EXPIRED")) { signedOut(); return; }
      if (problem != null && has(response, "PROFILE_LOCKED")) {
        profile = null; returnProfile = null; MobileCast.disconnect(); bootstrap(); return;
      }
      result.complete(response, problem);
    };
  }
  /**
   * Only the completion is checked against generation; the read callback runs for whatever data
   * arrives.
   */
  @Override public void stream(String path, JSONObject body, TvCatalog.Stream callback) {
    int stage = generation;
    if (libraryHttp == null) return;
    libraryHttp.stream(path, body, new TvHttp.Stream() {
      @Override public void read(java.io.InputStream stream) throws Exception { callback.read(stream); }
      @Override public void done(String problem) { if (stage == generation) callback.done(problem); }
    });
  }

  /**
   * Ignored while a request is in flight. Sign-up and forgot return to sign-in, PIN returns to the
   * chooser, and pairing drops the invitation. In the catalog, the settings panel, then the
   * catalog itself, handle back before the activity finishes.
   */
  private void back() {
    if (busy) return;
    switch (screen) {
      case SIGNUP:
      case FORGOT: signin(""); break;
      case PIN: profiles(); break;
      case PAIR: invitation = null; bootstrap(); break;
      case CATALOG:
        if (activeSettings != null) activeSettings.retreat();
        else if (!library.back()) finish(); break;
      default: finish();
    }
  }
  private void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

  @Override protected void onSaveInstanceState(android.os.Bundle out) {
    super.onSaveInstanceState(out);
    // Saves the open profile's id, or the pending return id, so bootstrap reopens it after
    // recreation.
    out.putString("profile", profile == null ? returnProfile : profile.optString("id"));
    out.putString("rememberAccount", pendingRememberAccount);
    out.putString("returnSettings", settingsAfterReload);
    out.putString("returnSettingsProfile", settingsProfileId);
    out.putString("rememberHousehold", pendingRememberHousehold);
    out.putString("email", address); out.putString("sharedTitle", sharedTitle);
    // Invitations are saved only while unexpired, together with their deadlines.
    if (validPair()) { out.putString("pair", invitation); out.putLong("pairUntil", pairDeadline); }
    if (validParty()) { out.putString("party", partyInvite); out.putLong("partyUntil", partyDeadline); }
    // The reset flag lets onCreate show the new-password form again instead of reloading.
    out.putBoolean("reset", screen == Screen.RESET);
  }

  @Override protected void onDestroy() {
    if (seasonal != null) seasonal.close();
    AndroidUpdates.destroy(this);
    // Bumping generation before teardown makes any reply still in flight return without touching
    // this activity.
    generation++;
    leaveCatalog();
    if (accountHttp != null) accountHttp.close();
    if (avatars != null) avatars.close();
    super.onDestroy();
  }
}
