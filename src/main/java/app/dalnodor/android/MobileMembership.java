/*
 * Builds the mobile subscription screen for a household. It loads the subscription, then the plan
 * configuration, then (for owners only) the payment status, one call after another. It then draws
 * the current plan, yearly or lifetime plan cards, cloud database offers, billing access and
 * editors for the active items. The fields subscription, config, payment, period and currency are
 * shared state. render reads all of them, so it must run only after the loading chain in show has
 * filled them. Each user choice changes that state and calls render again, which rebuilds the
 * whole screen. Purchases and billing requests return a URL that stripe opens.
 */
package app.dalnodor.android;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileMembership {
  final MobileSettings settings;
  JSONObject subscription;
  JSONObject config;
  JSONObject payment;
  /**
   * Chooses which key is read from each plan's prices and which tab is selected; it is only ever
   * set to "yearly" or "lifetime".
   */
  String period = "yearly";
  /**
   * Stays null until the first render picks a value; after that it holds only "EUR" or "USD"
   * unless the fallback copies the subscription's own currency.
   */
  String currency;

  MobileMembership(MobileSettings settings) {
    this.settings = settings;
  }

  void show() {
    settings.screen(FrameLocale.text("Subscription"), null);
    settings.note(FrameLocale.text("Loading membership…"));
    // The requests are nested so that each starts only after the previous one succeeds; render
    // therefore never sees a null subscription or config.
    settings.http.get("/api/subscription?householdId=" + settings.householdId,
        settings.result(value -> {
      subscription = value;
      settings.http.get("/api/mobile/config", settings.result(config -> {
        this.config = config;
        // Non-owners skip the payment status request and get a fresh object from
        // MobilePanel.json() instead; purchasable already refuses every purchase for them.
        if (!settings.owner) {
          payment = MobilePanel.json();
          render();
          return;
        }
        settings.http.get("/api/payments/status?householdId=" + settings.householdId,
            settings.result(status -> { payment = status; render(); }));
      }));
    }));
  }

  /**
   * Treats the amount as cents, so 4900 becomes 49.0. It is formatted with the device locale's
   * currency pattern but the selected currency's symbol. currency must be set first, because
   * Currency.getInstance throws on null.
   */
  String price(int amountCents) {
    NumberFormat format = NumberFormat.getCurrencyInstance();
    format.setCurrency(java.util.Currency.getInstance(currency));
    return format.format(amountCents / 100.0);
  }

  void render() {
    settings.screen(FrameLocale.text("Subscription"), null);
    // Picks the currency once: EUR when the device locale uses EUR, otherwise USD. If the locale
    // lookup throws, for example for a locale with no supported country, it falls back to the
    // subscription's currency or EUR. Later renders keep whatever the user has picked.
    if (currency == null) {
      try {
        currency = java.util.Currency.getInstance(java.util.Locale.getDefault())
            .getCurrencyCode().equals("EUR") ? "EUR" : "USD";
      } catch (Exception ignored) {
        currency = subscription.optString("currency", "EUR");
      }
    }
    String tier = MobilePanel.string(subscription, "tier");
    // Reads config.plans[tier].name. If that is missing, it shows "Founder" for the founder tier
    // and "No active plan" otherwise.
    String planName = MobilePanel.object(MobilePanel.object(config, "plans"), tier)
        .optString("name", FrameLocale.text(tier.equals("founder") ? "Founder" : "No active plan"));
    settings.section(planName);
    settings.note(MobilePanel.string(subscription, "period").replace('_', ' '));
    if (subscription.optBoolean("early_access_enabled")
        || "early_access".equals(MobilePanel.string(subscription, "period"))) {
      settings.note(FrameLocale.text("Extra is complimentary during early access. A plan will be required in the future. An end date has not been announced."));
    }
    if (!MobilePanel.string(subscription, "ends_at").isEmpty()) {
      // Keeps only the text before the first "T", so an ISO date-time shows as just its date.
      settings.note(FrameLocale.format("Access until {0}", MobilePanel.string(subscription, "ends_at").split("T")[0]));
    }
    if (!MobilePanel.string(subscription, "pending_at").isEmpty()) {
      JSONObject pending = MobilePanel.object(MobilePanel.object(config, "plans"),
          MobilePanel.string(subscription, "pending_tier"));
      settings.note(FrameLocale.format("Scheduled change · {0} on {1}",
          pending.optString("name", FrameLocale.text("End of access")),
          MobilePanel.string(subscription, "pending_at").split("T")[0]));
    }
    settings.row(FrameLocale.format("Currency · {0}", currency),
        () -> settings.pick(FrameLocale.text("Currency"), new String[] { "EUR", "USD" }, index -> {
          currency = index == 0 ? "EUR" : "USD";
          render();
        }));
    boolean earlyAccess = subscription.optBoolean("early_access_enabled")
        || "early_access".equals(MobilePanel.string(subscription, "period"));
    // The selected tab index follows period. Switching tabs stores the new period and rebuilds the
    // screen.
    settings.tabs(new String[] { FrameLocale.text("Yearly"), FrameLocale.text("Lifetime") },
        period.equals("yearly") ? 0 : 1,
        index -> { period = index == 0 ? "yearly" : "lifetime"; render(); });
    JSONObject plans = MobilePanel.object(config, "plans");
    LinearLayout cards = new LinearLayout(settings.host);
    cards.setOrientation(LinearLayout.VERTICAL);
    settings.body.addView(cards);
    String[] names = { "essential", "plus", "household" };
    for (String name : names) {
      JSONObject plan = MobilePanel.object(plans, name);
      // Looks up plans[name].prices[currency][period]; a missing entry gives 0 through optInt, so
      // the card shows a zero price.
      int amount = MobilePanel.object(MobilePanel.object(plan, "prices"), currency).optInt(period);
      LinearLayout card = new LinearLayout(settings.host);
      card.setOrientation(LinearLayout.VERTICAL);
      // Plus uses the theme accent, household a fixed gold and essential the border colour for its
      // card outline.
      int accent = name.equals("plus") ? settings.theme.accent
          : name.equals("household") ? 0xFFB59547 : settings.theme.border;
      GradientDrawable background = settings.shape(settings.theme.surface);
      background.setStroke(settings.dp(1), accent);
      card.setBackground(background);
      card.setPadding(settings.dp(16), settings.dp(14), settings.dp(16), settings.dp(14));
      LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      cardParams.bottomMargin = settings.dp(8);
      cards.addView(card, cardParams);
      text(card, FrameLocale.text(name.equals("essential") ? "Solid start"
          : name.equals("plus") ? "Fan favorite" : "Golden standard"), 12, settings.theme.muted);
      text(card, MobilePanel.string(plan, "name"), 30, settings.theme.text).setTypeface(
          Typeface.createFromAsset(settings.host.getAssets(), "fonts/BebasNeue-Regular.ttf"));
      // A null "lists" value means the plan has no list limit and is shown as "unlimited".
      text(card, FrameLocale.format("{0} profiles · {1} sources · {2} lists per profile",
          plan.optInt("profiles"), plan.optInt("sources"),
          plan.isNull("lists") ? "unlimited" : plan.optInt("lists")), 14, settings.theme.muted);
      text(card, price(amount) + (period.equals("yearly") ? " / year" : FrameLocale.text(" one-time")), 26, settings.theme.text);
      text(card, FrameLocale.format("{0} · per household", currency), 12, settings.theme.muted);
      text(card, FrameLocale.format("Refresh on your device every {0} hours",
          name.equals("essential") ? "24 or 48" : "6, 12, 24 or 48"), 13, settings.theme.muted);
      if (name.equals("household")) {
        text(card, FrameLocale.text("Host watch parties with voice chat"), 13, settings.theme.muted);
      }
      if (purchasable("plan", name, period)) {
        // settings.row appends its button to settings.body. It is removed there and added to the
        // card, since Android rejects adding a view that still has a parent.
        Button action = settings.row(FrameLocale.text(period.equals("yearly") ? "Subscribe to " : "Buy ")
            + MobilePanel.string(plan, "name") + (period.equals("lifetime") ? FrameLocale.text(" lifetime") : ""),
            () -> checkout("plan", name, period));
        settings.body.removeView(action);
        card.addView(action);
      } else if (earlyAccess) {
        text(card, FrameLocale.text("Future price · no purchase needed today"), 12, settings.theme.muted);
      }
    }
    // Place the plan cards side by side once the container is wide enough.
    cards.addOnLayoutChangeListener((view, left, top, right, bottom,
        oldLeft, oldTop, oldRight, oldBottom) -> {
      boolean wide = right - left >= settings.dp(640);
      int orientation = wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
      // Returning early when the orientation already matches stops the loop from calling
      // setLayoutParams on every layout pass. Each such call would request yet another layout.
      if (cards.getOrientation() == orientation) return;
      cards.setOrientation(orientation);
      for (int index = 0; index < cards.getChildCount(); index++) {
        // In the wide layout each card gets width 0 and weight 1, so the three cards share the row
        // equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            wide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT,
            wide ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
            wide ? 1f : 0f);
        params.bottomMargin = settings.dp(8);
        // Only the first two of the three cards get a right margin, leaving the last card flush
        // with the edge.
        params.rightMargin = wide && index < 2 ? settings.dp(8) : 0;
        cards.getChildAt(index).setLayoutParams(params);
      }
    });
    settings.section(FrameLocale.text("Cloud Database"));
    settings.note(MobilePanel.object(settings.home, "cloudSync").optBoolean("active")
        ? FrameLocale.text("Active · Your household can refresh in the cloud.")
        : FrameLocale.text("Optional · Refresh your library while your devices are offline."));
    for (String name : names) {
      // Cloud prices come from config.cloudPrices[name][currency] and are always sold as yearly.
      int amount = MobilePanel.object(MobilePanel.object(config, "cloudPrices"), name).optInt(currency);
      String label = FrameLocale.format("{0} · {1} for one year",
          MobilePanel.string(MobilePanel.object(plans, name), "name"), price(amount));
      // Cloud offers that cannot be bought are still listed as plain notes so the price stays
      // visible.
      if (purchasable("cloud", name, "yearly")) {
        settings.row(label, () -> checkout("cloud", name, "yearly"));
      } else {
        settings.note(label);
      }
    }
    // The portal request returns a session URL, which stripe opens the same way as a checkout.
    if (payment.optBoolean("portalAvailable")) {
      settings.row(FrameLocale.text("Manage billing"),
          () -> settings.http.post("/api/payments/portal",
              MobilePanel.json("householdId", settings.householdId), settings.result(this::stripe)));
    }
    if (subscription.optBoolean("can_manage")) {
      settings.section(FrameLocale.text("Active on your plan"));
      for (String kind : new String[] { "profiles", "sources", "lists" }) {
        settings.row(FrameLocale.format("Choose {0}", kind), () -> choose(kind));
      }
    }
  }

  /**
   * Adds a label with the given text, size and colour to parent and returns it so callers can
   * style it further, as done for the plan name font.
   */
  TextView text(LinearLayout parent, String value, int size, int color) {
    TextView label = new TextView(settings.host);
    label.setText(value);
    label.setTextColor(color);
    label.setTextSize(size);
    label.setPadding(0, settings.dp(3), 0, settings.dp(3));
    parent.addView(label);
    return label;
  }

  /**
   * Sends the currently selected currency along with the product. The response is handed to stripe
   * to open the checkout URL.
   */
  void checkout(String product, String tier, String formPeriod) {
    settings.http.post("/api/payments/checkout", MobilePanel.json("householdId", settings.householdId,
            "product", product, "tier", tier, "period", formPeriod, "currency", currency),
        settings.result(this::stripe));
  }

  private boolean purchasable(String product, String tier, String formPeriod) {
    String active = MobilePanel.string(subscription, "tier");
    String activePeriod = MobilePanel.string(subscription, "period");
    String mode = MobilePanel.string(payment, "mode");
    // During early access only test-mode payments are offered.
    if (!settings.owner || active.equals("founder") || mode.isEmpty()
        || ((subscription.optBoolean("early_access_enabled")
            || activePeriod.equals("early_access")) && !mode.equals("test"))) {
      // Returns false for non-owners, founders, a missing payment mode, and any early-access
      // subscription whose payment mode is not "test".
      return false;
    }
    boolean cloud = product.equals("cloud");
    JSONObject pending = MobilePanel.object(payment, cloud ? "cloudPending" : "planPending");
    // A pending checkout that matches product, tier, period and currency exactly stays
    // purchasable, so the user can resume it even if the later checks would refuse.
    if (product.equals(MobilePanel.string(pending, "product"))
        && tier.equals(MobilePanel.string(pending, "tier"))
        && formPeriod.equals(MobilePanel.string(pending, "period"))
        && currency.equals(MobilePanel.string(pending, "currency"))) {
      return true;
    }
    // Only the single tier named by cloudEligibleTier can buy cloud access, unless cloud purchases
    // are blocked.
    if (cloud) {
      return !payment.optBoolean("cloudBlocked")
          && tier.equals(MobilePanel.string(payment, "cloudEligibleTier"));
    }
    if (payment.optBoolean("planBlocked")) return false;
    // Plans can only be upgraded. Example: with active "plus" (index 1), "household" gives 2 > 1,
    // so true, while "essential" gives 0 > 1, so false. An active tier not in the list gives -1,
    // so every tier passes. Trial and early-access periods allow any tier.
    List<String> ranks = Arrays.asList("essential", "plus", "household");
    return activePeriod.equals("trial") || activePeriod.equals("early_access")
        || ranks.indexOf(tier) > ranks.indexOf(active);
  }

  void stripe(JSONObject value) {
    String url = MobilePanel.string(value, "url");
    // The URL is opened only if FrameLinks.isCheckout accepts it; otherwise the user just sees a
    // toast.
    if (FrameLinks.isCheckout(url)) {
      settings.host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } else {
      settings.toast(FrameLocale.text("Stripe could not open this session."));
    }
  }

  void choose(String kind) {
    // The back action of this screen runs render, which rebuilds the subscription view.
    settings.screen(FrameLocale.format("Choose {0}", kind), this::render);
    JSONArray options = MobilePanel.array(subscription, kind);
    java.util.Map<String, CheckBox> boxes = new java.util.LinkedHashMap<>();
    for (int index = 0; index < options.length(); index++) {
      JSONObject option = options.optJSONObject(index);
      // List options are limited to those whose profile_id matches the current profile; profiles
      // and sources are all shown.
      if (option != null && (!kind.equals("lists")
          || settings.profileId.equals(MobilePanel.string(option, "profile_id")))) {
        CheckBox check = settings.check(MobilePanel.string(option, "name"), option.optBoolean("active"));
        boxes.put(MobilePanel.string(option, "id"), check);
        // Boxes after the fourth start hidden. The count uses map size, so an option with a
        // repeated id replaces its earlier entry and is not counted twice.
        if (boxes.size() > 4) check.setVisibility(View.GONE);
      }
    }
    if (boxes.size() > 4) {
      // The row is created with an empty action, and the real listener is set below so that it can
      // refer to the toggle button itself.
      Button toggle = settings.row(FrameLocale.format("Show all {0}", boxes.size()), () -> {});
      // A one-element array holds the flag because the lambda can only capture effectively final
      // variables.
      boolean[] expanded = { false };
      toggle.setOnClickListener(value -> {
        expanded[0] = !expanded[0];
        int visibleIndex = 0;
        for (CheckBox check : boxes.values()) {
          visibleIndex++;
          // visibleIndex starts counting at 1, so only the fifth and later boxes switch
          // visibility; the first four stay visible.
          if (visibleIndex > 4) check.setVisibility(expanded[0] ? View.VISIBLE : View.GONE);
        }
        toggle.setText(expanded[0] ? FrameLocale.text("Show less")
            : FrameLocale.format("Show all {0}", boxes.size()));
      });
    }
    JSONObject limits = MobilePanel.object(subscription, "limits");
    // A null limit for this kind means no maximum, so no limit note is shown.
    if (!limits.isNull(kind)) {
      settings.note(FrameLocale.format("Choose up to {0}. Other items stay saved.", limits.optInt(kind)));
    }
    settings.primary(FrameLocale.text("Save selection"), () -> {
      JSONArray ids = new JSONArray();
      boxes.forEach((id, check) -> { if (check.isChecked()) ids.put(id); });
      // profileId is sent only for lists and is JSON null otherwise. revision comes from the
      // loaded subscription. The returned subscription replaces the stored one and the screen is
      // redrawn.
      settings.http.patch("/api/subscription", MobilePanel.json("householdId", settings.householdId,
              "kind", kind, "profileId", kind.equals("lists") ? settings.profileId : JSONObject.NULL,
              "revision", subscription.optLong("revision"), "ids", ids),
          settings.result(value -> { subscription = value; render(); }));
    });
  }
}
