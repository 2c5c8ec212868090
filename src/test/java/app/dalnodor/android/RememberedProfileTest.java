/*
 * Checks when RememberedProfile keeps, returns or forgets a profile id saved for an account and
 * household. save stores the id under the bootstrap's account_id and household.id. find checks it
 * against the bootstrap's profiles, and read returns the bare id or "". All calls in one test
 * share the entry through the application context, so each assertion depends on the ones before
 * it, and some lookups erase the entry as a side effect.
 */
package app.dalnodor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which remembered profile is found for which account and household. */
@RunWith(RobolectricTestRunner.class)
public class RememberedProfileTest {
    /**
     * Robolectric's application context, which holds the saved entry across the calls inside one
     * test method.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the bootstrap shape these calls read: account_id, household.id and a profiles array.
     * With no profiles it gives an empty array, which is enough for save and read.
     */
    private static JSONObject bootstrap(String account, String household, JSONObject... profiles)
            throws Exception {
        return new JSONObject().put("account_id", account)
                .put("household", new JSONObject().put("id", household))
                .put("profiles", new JSONArray(java.util.Arrays.asList(profiles)));
    }

    /**
     * A profile entry carrying the plan_locked flag that find checks.
     */
    private static JSONObject profile(String id, boolean locked) throws Exception {
        return new JSONObject().put("id", id).put("plan_locked", locked);
    }

    @Test
    public void profileIsFoundOnlyUnderTheSameAccountAndHousehold() throws Exception {
        JSONObject ann = profile("p1", false);
        RememberedProfile.save(context, bootstrap("a1", "h1", ann), "p1");
        assertEquals("p1", RememberedProfile.find(context, bootstrap("a1", "h1", ann)).optString("id"));

        // Missing identity hides the profile but keeps it for a complete bootstrap.
        assertNull(RememberedProfile.find(context, new JSONObject()));
        // read passes with an empty profile list, so it compares only account and household, not
        // whether the profile exists.
        assertEquals("p1", RememberedProfile.read(context, bootstrap("a1", "h1")));

        // Another household forgets it.
        assertNull(RememberedProfile.find(context, bootstrap("a1", "h2", ann)));
        // The mismatched find above erased the entry, so even the matching identity now reads "".
        assertEquals("", RememberedProfile.read(context, bootstrap("a1", "h1")));

        // Saved again, because the household check cleared it.
        RememberedProfile.save(context, bootstrap("a1", "h1", ann), "p1");
        // Another account forgets it too.
        assertEquals("", RememberedProfile.read(context, bootstrap("a2", "h1")));
        // The read under another account did more than hide the entry: it cleared it for the first
        // account as well.
        assertEquals("", RememberedProfile.read(context, bootstrap("a1", "h1")));
    }

    @Test
    public void lockedOrMissingProfilesAreForgotten() throws Exception {
        RememberedProfile.save(context, bootstrap("a1", "h1"), "p1");
        // p1 is present but plan_locked, so find returns null and the read below shows the entry
        // was dropped.
        assertNull(RememberedProfile.find(context, bootstrap("a1", "h1", profile("p1", true))));
        assertEquals("", RememberedProfile.read(context, bootstrap("a1", "h1")));

        RememberedProfile.save(context, bootstrap("a1", "h1"), "p1");
        // Only p2 is listed, so the remembered p1 is missing and gets forgotten.
        assertNull(RememberedProfile.find(context, bootstrap("a1", "h1", profile("p2", false))));
        assertEquals("", RememberedProfile.read(context, bootstrap("a1", "h1")));

        // Incomplete identity leaves the earlier entry as it is.
        RememberedProfile.save(context, bootstrap("a1", "h1"), "p1");
        // An empty account id makes the save a no-op, so p9 does not replace the saved p1.
        RememberedProfile.save(context, bootstrap("", "h1"), "p9");
        assertEquals("p1", RememberedProfile.read(context, bootstrap("a1", "h1")));
    }
}
