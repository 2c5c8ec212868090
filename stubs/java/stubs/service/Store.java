/*
 * Stand-in for FRAME's web service: the state its areas share (accounts, sessions, households,
 * profiles and the outbox of email links), in memory. Handlers reach it under FrameService.LOCK.
 */
package stubs.service;

import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

final class Store {
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    /** By cookie value. */
    static final Map<String, Session> sessions = new HashMap<>();
    static final Map<String, Household> households = new LinkedHashMap<>();
    static final Map<String, Profile> profiles = new LinkedHashMap<>();
    /** Mail the service would send; nothing is sent. */
    static final List<Mail> outbox = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();

    static final class Account {
        final String id = id("acc"), email;
        String name, passwordHash;
        boolean confirmed, admin;

        Account(String email, String name, String password) {
            this.email = email;
            this.name = name;
            passwordHash = hash(password);
        }
    }

    /** A signed-in client, or (recovery) one that may only choose a new password. */
    static final class Session {
        final String token, accountId;
        final boolean recovery;
        /** PIN profiles unlocked in this session. */
        final Set<String> unlocked = new HashSet<>();

        Session(String token, String accountId, boolean recovery) {
            this.token = token;
            this.accountId = accountId;
            this.recovery = recovery;
        }
    }

    static final class Household {
        final String id = id("home"), ownerId;
        final Set<String> members = new HashSet<>();
        String name, catalogMode = "device";
        boolean cloudSync;
        /** Billing's summary: unpaid, no limits and no locks, until billing sets otherwise. */
        JSONObject subscription = FrameService.json("enabled", true, "tier", "", "period", "",
            "limits", FrameService.json("profiles", null, "sources", null, "lists", null, "min_sync", 6));
        /** Each source as household.sources[] shows it; the sources area keeps them. */
        final List<JSONObject> sources = new ArrayList<>();

        Household(String ownerId, String name) {
            this.ownerId = ownerId;
            this.name = name;
            members.add(ownerId);
        }

        /** Whether the plan has room for this many profiles, sources or lists. */
        boolean allows(String kind, int count) {
            Object limit = subscription.optJSONObject("limits").opt(kind);
            return !(limit instanceof Number) || count <= ((Number) limit).intValue();
        }
    }

    static final class Profile {
        final String id = id("prof"), householdId;
        String name, color, pinHash, sourceId;
        boolean planLocked;
        /** Opaque to the service, merged by top-level key; avatarUrl among them. */
        JSONObject preferences = new JSONObject();

        Profile(String householdId, String name, String color) {
            this.householdId = householdId;
            this.name = name;
            this.color = color;
        }
    }

    static final class Mail {
        final String to, purpose, code, accountId;
        final String link;
        final long expires;
        boolean used;

        Mail(Account account, String purpose, long lifetime) {
            to = account.email;
            accountId = account.id;
            this.purpose = purpose;
            code = token();
            link = FrameService.ORIGIN + "/auth/native-return?code=" + code;
            expires = System.currentTimeMillis() + lifetime;
        }
    }

    /** 43 URL-safe characters from 32 random bytes. */
    static String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String id(String prefix) {
        return prefix + "_" + token().substring(0, 12).replace('-', 'x').replace('_', 'y');
    }

    static String hash(String secret) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + ":" + derive(secret, salt);
    }

    static boolean matches(String secret, String hash) {
        if (secret == null || hash == null) return false;
        String[] parts = hash.split(":");
        return derive(secret, Base64.getDecoder().decode(parts[0])).equals(parts[1]);
    }

    private static String derive(String secret, byte[] salt) {
        try {
            KeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, 10_000, 256);
            return Base64.getEncoder().encodeToString(
                SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Account byEmail(String email) {
        for (Account account : accounts.values()) if (account.email.equalsIgnoreCase(email)) return account;
        return null;
    }

    static Household householdOf(String accountId) {
        for (Household home : households.values()) if (home.members.contains(accountId)) return home;
        return null;
    }

    static List<Profile> profilesOf(Household home) {
        List<Profile> list = new ArrayList<>();
        for (Profile profile : profiles.values()) if (profile.householdId.equals(home.id)) list.add(profile);
        return list;
    }

    private Store() {}
}
