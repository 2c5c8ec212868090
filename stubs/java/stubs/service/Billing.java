/*
 * Stand-in for FRAME's web service, membership area (server-api.md §13): the household's plan and
 * which profiles, sources and lists are active on it, and payments. Billing goes through a payment
 * provider that can't be reached here: every household is unpaid and nothing is purchasable until
 * a test's own call says otherwise (FrameService.plan gives a tier, open() opens payments).
 * Checkout and the billing portal then answer with session links on the provider's hosts; nothing
 * comes back from them.
 */
package stubs.service;

import static stubs.service.FrameService.fail;
import static stubs.service.FrameService.json;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.service.FrameService.Call;

public final class Billing {
    private static final List<String> TIERS = Arrays.asList("essential", "plus", "household");
    /** Payment mode by household id: absent or "" is unpaid, "test" or "live" once a test opens it. */
    private static final Map<String, String> modes = new HashMap<>();
    /** The last checkout begun, by household id and product. */
    private static final Map<String, JSONObject> pending = new HashMap<>();
    private static final Map<String, Long> revisions = new HashMap<>();

    static void register() {
        FrameService.route("GET", "/api/subscription", Billing::subscription);
        FrameService.route("PATCH", "/api/subscription", Billing::choose);
        FrameService.route("GET", "/api/payments/status", Billing::status);
        FrameService.route("POST", "/api/payments/checkout", Billing::checkout);
        FrameService.route("POST", "/api/payments/portal", Billing::portal);
    }

    /** A test's own call: payments open in this mode ("test" or "live") for this account's household. */
    public static void open(String email, String mode) {
        synchronized (FrameService.LOCK) {
            modes.put(Store.householdOf(Store.byEmail(email).id).id, mode);
        }
    }

    private static Object subscription(Call call) {
        return view(call.household(call.query("householdId")), call);
    }

    /** The full subscription: the summary's plan and limits, and each item with whether it is active. */
    private static JSONObject view(Store.Household home, Call call) {
        JSONObject summary = home.subscription, limits = summary.optJSONObject("limits");
        JSONArray profiles = new JSONArray(), sources = new JSONArray(), lists = new JSONArray();
        for (Store.Profile profile : Store.profilesOf(home)) {
            profiles.put(json("id", profile.id, "name", profile.name, "active", !profile.planLocked));
            for (JSONObject list : Personal.of(profile.id).lists) {
                lists.put(json("id", list.optString("id"), "name", list.optString("name"),
                    "active", !list.optBoolean("plan_locked"), "profile_id", profile.id));
            }
        }
        for (JSONObject source : home.sources) {
            sources.put(json("id", source.optString("id"), "name", source.optString("name"),
                "active", !source.optBoolean("plan_locked")));
        }
        return json("tier", summary.optString("tier"), "period", summary.optString("period"), "currency", "EUR",
            "early_access_enabled", false, "ends_at", null, "pending_at", null, "pending_tier", null,
            "can_manage", home.ownerId.equals(call.account().id), "revision", revisions.getOrDefault(home.id, 1L),
            "limits", json("profiles", limits.opt("profiles"), "sources", limits.opt("sources"), "lists", limits.opt("lists")),
            "profiles", profiles, "sources", sources, "lists", lists);
    }

    /**
     * The owner chooses which profiles, sources or (of one profile) lists stay active; the others
     * are locked by the plan.
     */
    private static Object choose(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Household home = call.managed(body.optString("householdId"));
        if (body.optLong("revision") != revisions.getOrDefault(home.id, 1L)) {
            throw fail(409, "REVISION_CONFLICT", "Your plan changed meanwhile. Check it and try again.");
        }
        String kind = body.optString("kind");
        if (!kind.matches("profiles|sources|lists")) throw fail(400, "UNKNOWN_KIND", "This can't be chosen.");
        Set<String> ids = new HashSet<>();
        JSONArray chosen = body.optJSONArray("ids");
        for (int i = 0; chosen != null && i < chosen.length(); i++) ids.add(chosen.optString(i));
        if (!home.allows(kind, ids.size())) {
            throw fail(400, "PLAN_LIMIT", "Your plan has room for " + home.subscription.optJSONObject("limits").opt(kind) + ".");
        }
        if (kind.equals("profiles")) {
            List<Store.Profile> profiles = Store.profilesOf(home);
            if (profiles.stream().noneMatch(profile -> ids.contains(profile.id))) {
                throw fail(400, "PROFILE_REQUIRED", "Keep at least one profile active.");
            }
            for (Store.Profile profile : profiles) profile.planLocked = !ids.contains(profile.id);
        } else if (kind.equals("sources")) {
            for (JSONObject source : home.sources) source.put("plan_locked", !ids.contains(source.optString("id")));
        } else {
            Store.Profile owner = Store.profiles.get(body.optString("profileId"));
            if (owner == null || !owner.householdId.equals(home.id)) throw fail(404, "PROFILE_NOT_FOUND", "This profile doesn't exist.");
            for (JSONObject list : Personal.of(owner.id).lists) list.put("plan_locked", !ids.contains(list.optString("id")));
        }
        revisions.put(home.id, revisions.getOrDefault(home.id, 1L) + 1);
        return view(home, call);
    }

    /** Unpaid answers {mode:""}: nothing is purchasable. */
    private static Object status(Call call) {
        Store.Household home = call.managed(call.query("householdId"));
        String mode = modes.getOrDefault(home.id, ""), tier = home.subscription.optString("tier");
        if (mode.isEmpty()) return json("mode", "");
        JSONObject plan = pending.get(home.id + " plan"), cloud = pending.get(home.id + " cloud");
        return json("mode", mode, "planBlocked", false, "cloudBlocked", !TIERS.contains(tier),
            "cloudEligibleTier", tier, "portalAvailable", !tier.isEmpty(),
            "planPending", plan == null ? new JSONObject() : plan, "cloudPending", cloud == null ? new JSONObject() : cloud);
    }

    private static Object checkout(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Household home = call.managed(body.optString("householdId"));
        payable(home);
        String product = body.optString("product"), tier = body.optString("tier"),
            period = body.optString("period"), currency = body.optString("currency");
        if (!(product.equals("plan") || product.equals("cloud")) || !TIERS.contains(tier)
            || !(period.equals("yearly") || period.equals("lifetime")) || !(currency.equals("EUR") || currency.equals("USD"))) {
            throw fail(400, "CHECKOUT_INVALID", "This plan can't be bought.");
        }
        pending.put(home.id + " " + product, json("product", product, "tier", tier, "period", period, "currency", currency));
        return json("url", "https://checkout.stripe.com/c/pay/cs_" + modes.get(home.id) + "_" + Store.token());
    }

    private static Object portal(Call call) throws Exception {
        Store.Household home = call.managed(call.body().optString("householdId"));
        payable(home);
        if (home.subscription.optString("tier").isEmpty()) {
            throw fail(409, "NO_BILLING_ACCOUNT", "There is no billing to manage yet.");
        }
        return json("url", "https://billing.stripe.com/p/session/" + modes.get(home.id) + "_" + Store.token());
    }

    private static void payable(Store.Household home) {
        if (modes.getOrDefault(home.id, "").isEmpty()) {
            throw fail(503, "PAYMENTS_UNAVAILABLE", "Payments aren't available right now.");
        }
    }

    private Billing() {}
}
