/*
 * Checks that MobileCastPlayback.protectedUrl accepts only one URL shape: the app's own origin,
 * the cast stream path, and exactly one t parameter whose value is non-empty and at most 12000
 * characters. The single test walks the boundary cases, and each refusal changes one part of an
 * otherwise valid URL.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The phone hands the TV only a stream ticket for the app's own cast endpoint. */
@RunWith(RobolectricTestRunner.class)
public class MobileCastPlaybackTest {
    /**
     * Shared prefix for the own-origin cases; each assertion appends the ticket value or extra
     * query text to it.
     */
    private static final String TICKET = FrameLinks.ORIGIN + "/api/cast/stream?t=";

    @Test
    public void onlyASingleTokenTicketOnTheOwnOriginIsCast() {
        assertTrue(MobileCastPlayback.protectedUrl(TICKET + "abc"));
        // A 12000-character value still passes while 12001 fails, which fixes the upper bound
        // exactly.
        assertTrue(MobileCastPlayback.protectedUrl(TICKET + "a".repeat(12000)));
        assertFalse(MobileCastPlayback.protectedUrl(TICKET + "a".repeat(12001)));
        // An empty value, an extra parameter, a second t and a fragment are each refused even on
        // the right origin and path.
        assertFalse(MobileCastPlayback.protectedUrl(TICKET));
        assertFalse(MobileCastPlayback.protectedUrl(TICKET + "abc&x=1"));
        assertFalse(MobileCastPlayback.protectedUrl(TICKET + "abc&t=def"));
        assertFalse(MobileCastPlayback.protectedUrl(TICKET + "abc#start"));
        assertFalse(MobileCastPlayback.protectedUrl(FrameLinks.ORIGIN + "/api/stream?t=abc"));
        // Right path and ticket, but a different scheme, an explicit port, user info or another
        // host is refused.
        assertFalse(MobileCastPlayback.protectedUrl("http://stream.example/api/cast/stream?t=abc"));
        assertFalse(MobileCastPlayback.protectedUrl("https://stream.example:8443/api/cast/stream?t=abc"));
        assertFalse(MobileCastPlayback.protectedUrl("https://me@stream.example/api/cast/stream?t=abc"));
        assertFalse(MobileCastPlayback.protectedUrl("https://media.example/api/cast/stream?t=abc"));
    }
}
