/*
 * Covers notifications, live support, help tickets and global chat. It arranges state on the
 * service side: a support answer waiting before sign-in, and the chat room closed and reopened.
 * Each screen is then driven from the catalog's Settings. The helpers create the account and sign
 * in, and fill sets a form field found by the caption next to it. The chat test depends on the
 * clock advancing so the open chat screen sees the room's state change.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.service.FrameService;

/** Notifications, live support, help tickets and global chat on the phone, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {
    private static final String PASSWORD = "long enough password";

    /** Starts the app and signs in to a new account's catalog as Ann. */
    static void catalog(String email) throws Exception {
        // The account must exist before signIn, which only starts the app and signs in.
        FrameRun.account(email, PASSWORD, "Ann");
        signIn(email);
    }

    static void signIn(String email) {
        FrameRun.start();
        FrameRun.signIn(email, PASSWORD);
        FrameRun.click("Ann");
        // The switcher's accessible label naming the current profile confirms the catalog opened
        // for it.
        FrameRun.await("Switch profile, current profile Ann");
    }

    /** Types into the panel's field that this caption heads. */
    static void fill(String caption, String value) {
        // Assumes the field comes right after its caption in the same parent: the child after the
        // label is cast to EditText, and any other layout throws ClassCastException.
        View label = FrameRun.find(caption);
        ViewGroup form = (ViewGroup) label.getParent();
        ((EditText) form.getChildAt(form.indexOfChild(label) + 1)).setText(value);
    }

    /** J32: support's answer lights the bell; the inbox shows it unread and opening it reads it. */
    @Test
    public void notificationsInboxReadsAndOpensItsTarget() throws Exception {
        FrameRun.account("j32@home.example", PASSWORD, "Ann");
        // Queued before sign-in, so the first load already counts one unread notification.
        FrameService.answer("j32@home.example", "Your source is back online.");
        signIn("j32@home.example");
        // The bell's accessible label carries the unread count, so this click also checks that the
        // count is one.
        FrameRun.click("Notifications, 1 unread");
        FrameRun.await("1 unread");
        FrameRun.click("FRAME support replied");
        FrameRun.await("FRAME Admin: Your source is back online.");
        assertTrue(FrameRun.shows("Notifications"));
        // Reading the notification drops the count from the bell's label.
        assertFalse(FrameRun.shows("Notifications, 1 unread"));
    }

    /** J33: live support, offered in settings, sends a message into the conversation. */
    @Test
    public void liveSupportSendsAMessage() throws Exception {
        catalog("j33@home.example");
        FrameRun.click("Settings");
        FrameRun.click("Live support");
        FrameRun.await("No messages yet.");
        // Found by the field's hint, unlike the captioned ticket forms, which need fill.
        FrameRun.type("Message FRAME support", "My channels keep buffering.");
        FrameRun.click("Send message");
        FrameRun.await("You: My channels keep buffering.");
    }

    /** J34: a help ticket goes out with the screen's capture, takes a reply and lists with a later one; its screenshot opens. */
    @Test
    public void helpTicketWithScreenshotRepliesAndLists() throws Exception {
        catalog("j34@home.example");
        FrameRun.click("Settings");
        FrameRun.click("Help and tickets");
        fill("Subject", "Subtitles out of sync");
        fill("Message", "They lag by two seconds.");
        FrameRun.click("Send ticket");
        // Sending opens the new ticket, showing its first message under the profile's name.
        FrameRun.await("Ann · They lag by two seconds.");
        fill("Reply", "Only on one channel.");
        FrameRun.click("Send reply");
        FrameRun.await("Ann · Only on one channel.");
        FrameRun.click("View screenshot");
        FrameRun.await("Ticket screenshot");
        FrameRun.click("Close");
        // Back leaves the ticket for the list, where each ticket shows its subject and status.
        FrameRun.click("Back");
        FrameRun.await("Subtitles out of sync · open");
        FrameRun.click("New ticket");
        fill("Subject", "Radio is silent");
        fill("Message", "No sound on any station.");
        FrameRun.click("Send ticket");
        FrameRun.await("Ann · No sound on any station.");
        FrameRun.click("Back");
        FrameRun.await("Radio is silent · open");
        // Every ticket lists, newest first.
        List<String> texts = FrameRun.texts();
        // indexOf gives -1 for a missing text, so the check also fails if the older ticket
        // vanished from the list.
        assertTrue(texts.indexOf("Radio is silent · open") < texts.indexOf("Subtitles out of sync · open"));
    }

    /** J35: global chat sends, edits within the window, shows its messages again once reopened and deletes one's own message. */
    @Test
    public void globalChatSendsEditsAndDeletes() throws Exception {
        catalog("j35@home.example");
        FrameRun.click("Settings");
        FrameRun.click("Global chat");
        FrameRun.type("Say something…", "Hello, everyone");
        FrameRun.click("Send message");
        FrameRun.await("Ann: Hello, everyone");
        // Tapping one's own message opens its actions.
        FrameRun.click("Ann: Hello, everyone");
        FrameRun.click("Edit");
        fill("Message", "Hello, everybody");
        FrameRun.click("Save");
        FrameRun.await("Ann: Hello, everybody");
        // An edited message carries the " · Edited" suffix on some text of its entry.
        assertTrue(FrameRun.texts().stream().anyMatch(text -> text.endsWith(" · Edited")));
        // The room closes, then opens again with nothing new said: its messages come back.
        FrameService.globalChat(false);
        // Advances the clock so the open chat screen notices the room has closed.
        FrameRun.advance(4_500);
        FrameRun.await("Chat is currently closed.");
        FrameService.globalChat(true);
        FrameRun.advance(4_500);
        FrameRun.await("Ann: Hello, everybody");
        FrameRun.click("Ann: Hello, everybody");
        FrameRun.click("Delete");
        // The second Delete confirms the first.
        FrameRun.click("Delete");
        FrameRun.await("No messages yet.");
    }
}
