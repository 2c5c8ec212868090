/*
 * Checks that the phone's sign-in page keeps typed text, the focused field and the error notice
 * when the theme changes. FrameActivity is started with a VIEW intent carrying an email link whose
 * code cannot be exchanged. The test polls the main looper until both input fields exist, fills
 * them and focuses the second. It then switches the palette through MobileTheme and a
 * configuration change, and finds the rebuilt fields with the same depth-first walk.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The phone's entry pages. */
@RunWith(RobolectricTestRunner.class)
public class MobileEntryViewsTest {
    /**
     * Adds every EditText under view to found, depth-first in child-index order, and returns that
     * same list, so indexes 0 and 1 name the same fields before and after a rebuild as long as the
     * layout order is kept.
     */
    private static List<EditText> fields(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                fields(((ViewGroup) view).getChildAt(index), found);
            }
        }
        return found;
    }

    @Test
    public void typedSignInSurvivesAThemeChange() throws Exception {
        // An email link that can't be exchanged leaves a signed-out phone on the sign-in page with
        // the problem shown.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://stream.example/auth/native-return?code=abcdefghijklmnopqrstu"));
        FrameActivity activity = Robolectric.buildActivity(FrameActivity.class, link).setup().get();
        View content = activity.findViewById(android.R.id.content);
        // The page appears asynchronously, so the loop sleeps and drains the main looper until two
        // fields exist, giving up after 20 seconds; after a timeout the get calls below fail.
        long deadline = System.currentTimeMillis() + 20_000;
        while (fields(content, new ArrayList<>()).size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<EditText> before = fields(content, new ArrayList<>());
        // Captured before the theme change so the rebuilt notice can be compared with it.
        String problem = activity.entryViews().notice.getText().toString();
        assertTrue(activity.entryViews().notice.isShown());
        before.get(0).setText("ann@example.com");
        before.get(1).setText("correct horse battery");
        before.get(1).requestFocus();

        // Picks whichever palette is not current, so the theme really changes whatever the default
        // is.
        MobileTheme.choose(activity, MobileTheme.of(activity).light ? "dark" : "light");
        // The configuration change is delivered by hand, and idling the looper lets the rebuild
        // run before the new fields are read.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();

        // The page is rebuilt in the new palette with what was typed, the focus and the message.
        List<EditText> after = fields(content, new ArrayList<>());
        // Different view objects prove the page was recreated, so the matching text and focus
        // below come from restored state rather than surviving views.
        assertNotSame(before.get(1), after.get(1));
        assertEquals("ann@example.com", after.get(0).getText().toString());
        assertEquals("correct horse battery", after.get(1).getText().toString());
        assertTrue(after.get(1).isFocused());
        assertEquals(problem, activity.entryViews().notice.getText().toString());
        assertTrue(activity.entryViews().notice.isShown());
    }
}
