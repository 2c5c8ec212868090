/*
 * Checks that FrameLinks accepts each kind of link only in its exact shape and rejects near
 * misses. Each deep-link extractor returns its captured part only for the right scheme, host and
 * length. Each gate turns down a wrong scheme, an explicit port, user info or a longer host name.
 * The tests call static methods only, so they need no Android runtime.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Which links the app takes as its own: deep links, the API gate and checkout hosts. */
public class FrameLinksTest {
    /**
     * Sixty-four lowercase hex characters; the tests use it whole, uppercased, or cut to its first
     * 32.
     */
    private static final String TOKEN = "0123456789abcdef".repeat(4);

    @Test
    public void deepLinksMatchOnlyTheirExactShape() {
        // The pair link needs https and a fragment of exactly 43 characters. One character fewer
        // fails, and so does http with the right fragment.
        assertTrue(FrameLinks.isPair("https://stream.example/tv/pair#" + "A".repeat(43)));
        assertFalse(FrameLinks.isPair("https://stream.example/tv/pair#" + "A".repeat(42)));
        assertFalse(FrameLinks.isPair("http://stream.example/tv/pair#" + "A".repeat(43)));

        // emailCode returns only the code's value. It returns null when the code is too short or
        // the host isn't the app's own.
        assertEquals("abcdefghijklmnop",
                FrameLinks.emailCode("https://stream.example/auth/native-return?code=abcdefghijklmnop"));
        assertNull(FrameLinks.emailCode("https://stream.example/auth/native-return?code=short"));
        assertNull(FrameLinks.emailCode("https://other.example/auth/native-return?code=abcdefghijklmnop"));

        // partyToken accepts the token only in lowercase, and it returns null for null input
        // instead of throwing.
        assertEquals(TOKEN, FrameLinks.partyToken("https://stream.example/app/party/" + TOKEN));
        assertNull(FrameLinks.partyToken("https://stream.example/app/party/" + TOKEN.toUpperCase()));
        assertNull(FrameLinks.partyToken(null));

        // sharedTitle returns the whole path, not just the token. It accepts the 32-character
        // token and refuses the full 64.
        assertEquals("/app/shared/" + TOKEN.substring(0, 32),
                FrameLinks.sharedTitle("https://stream.example/app/shared/" + TOKEN.substring(0, 32)));
        assertNull(FrameLinks.sharedTitle("https://stream.example/app/shared/" + TOKEN));
    }

    @Test
    public void onlyTheOwnOriginPassesTheApiGate() {
        // Only ORIGIN exactly passes. An explicit port, http, user info, a host that merely begins
        // with the same name, and an unparsable string all fail.
        assertTrue(FrameLinks.isFrame(FrameLinks.ORIGIN + "/api/household"));
        assertFalse(FrameLinks.isFrame("https://stream.example:8443/api/household"));
        assertFalse(FrameLinks.isFrame("http://stream.example/api/household"));
        assertFalse(FrameLinks.isFrame("https://user@stream.example/api/household"));
        assertFalse(FrameLinks.isFrame("https://stream.example.evil/api"));
        assertFalse(FrameLinks.isFrame("not a uri"));
    }

    @Test
    public void checkoutAcceptsOnlyTheTwoBillingHosts() {
        // Both billing hosts pass on https. A port, a subdomain, user info or http makes them
        // fail.
        assertTrue(FrameLinks.isCheckout("https://checkout.stripe.com/c/pay/1"));
        assertTrue(FrameLinks.isCheckout("https://billing.stripe.com/p/session/1"));
        assertFalse(FrameLinks.isCheckout("https://checkout.stripe.com:444/c/pay/1"));
        assertFalse(FrameLinks.isCheckout("https://evil.checkout.stripe.com/c"));
        assertFalse(FrameLinks.isCheckout("https://me@checkout.stripe.com/c"));
        assertFalse(FrameLinks.isCheckout("http://checkout.stripe.com/c"));
        // externalHttps accepts any https host but not one that carries user info.
        assertTrue(FrameLinks.externalHttps("https://example.org/x"));
        assertFalse(FrameLinks.externalHttps("https://a@example.org/x"));
    }
}
