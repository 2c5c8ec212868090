/*
 * Stand-in for FRAME's web service, accounts area: sign-up with an email code, sign-in and
 * sign-out, password recovery, and the email links' return through /auth/callback
 * (server-api.md §2). Codes go to Store.outbox; no mail is sent.
 */
package stubs.service;

import static stubs.service.FrameService.fail;

import org.json.JSONObject;

import stubs.service.FrameService.Call;

final class Accounts {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    static void register() {
        FrameService.route("POST", "/api/auth", Accounts::auth);
        FrameService.route("POST", "/api/auth/recovery", Accounts::recover);
        FrameService.route("PUT", "/api/auth/recovery", Accounts::newPassword);
        FrameService.route("GET", "/auth/callback", Accounts::callback);
    }

    private static Object auth(Call call) throws Exception {
        JSONObject body = call.body();
        switch (body.optString("action")) {
            case "signup": {
                String email = email(body), name = body.optString("name").trim();
                String password = password(body);
                if (name.isEmpty() || name.length() > 100) throw fail(400, "NAME_REQUIRED", "Enter your name.");
                Store.Account account = Store.byEmail(email);
                if (account != null && account.confirmed) {
                    throw fail(409, "ACCOUNT_EXISTS", "An account with this email already exists. Sign in instead.");
                }
                // Signing up again before confirming starts over with the new details.
                if (account != null) Store.accounts.remove(account.id);
                account = new Store.Account(email, name, password);
                Store.accounts.put(account.id, account);
                Store.outbox.add(new Store.Mail(account, "confirm", DAY));
                return null;
            }
            case "signin": {
                Store.Account account = Store.byEmail(body.optString("email").trim());
                if (account == null || !Store.matches(body.optString("password"), account.passwordHash)) {
                    throw fail(401, "INVALID_CREDENTIALS", "That email and password don't match.");
                }
                if (!account.confirmed) {
                    throw fail(403, "EMAIL_NOT_CONFIRMED", "Confirm your email first: open the link we sent you.");
                }
                call.begin(account, false);
                return FrameService.json("account_id", account.id);
            }
            case "signout": {
                Store.Session session = call.session();
                if (session != null) Store.sessions.remove(session.token);
                call.setCookie(FrameService.SESSION, null);
                return null;
            }
            default:
                throw fail(400, "UNKNOWN_ACTION", "This action isn't known.");
        }
    }

    /** A reset link for the address given, or the signed-in account's; the same reply for unknown ones. */
    private static Object recover(Call call) throws Exception {
        JSONObject body = call.body();
        Store.Account account = body.has("email") ? Store.byEmail(email(body)) : call.account();
        if (account != null) Store.outbox.add(new Store.Mail(account, "reset", DAY / 24));
        return null;
    }

    /** Needs the recovery session from a reset link; every session of the account ends. */
    private static Object newPassword(Call call) throws Exception {
        Store.Session session = call.session();
        if (session == null || !session.recovery) {
            throw call.expired("This reset link has expired. Ask for a new one.");
        }
        String password = password(call.body());
        Store.accounts.get(session.accountId).passwordHash = Store.hash(password);
        Store.sessions.values().removeIf(other -> other.accountId.equals(session.accountId));
        call.setCookie(FrameService.SESSION, null);
        return null;
    }

    /** A confirm code signs in and opens the app; a reset code opens the password form. */
    private static Object callback(Call call) throws Exception {
        String code = call.query("code");
        Store.Mail mail = null;
        for (Store.Mail each : Store.outbox) if (each.code.equals(code)) mail = each;
        Store.Account account = mail == null ? null : Store.accounts.get(mail.accountId);
        if (account == null || mail.used || System.currentTimeMillis() > mail.expires) {
            throw fail(400, "LINK_EXPIRED", "This email link has expired or was opened on a different device.");
        }
        mail.used = true;
        boolean reset = mail.purpose.equals("reset");
        if (!reset) account.confirmed = true;
        call.begin(account, reset);
        return call.redirect(FrameService.ORIGIN + (reset ? "/auth/reset-password" : "/app"));
    }

    private static String email(JSONObject body) {
        String email = body.optString("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "EMAIL_INVALID", "Enter your email address.");
        return email;
    }

    private static String password(JSONObject body) {
        String password = body.optString("password");
        if (password.length() < 12) throw fail(400, "PASSWORD_TOO_SHORT", "Use at least 12 characters.");
        return password;
    }

    private Accounts() {}
}
