/*
 * The start: runs the app in its host here, Robolectric, with the stand-in for FRAME's web
 * service running (README, "Start"). It launches the launcher activity through the manifest and
 * Application as Android would, lets the main looper settle, prints the texts on screen and the
 * service's outbox, and saves a screenshot to target/frame-start-<device>.png where Robolectric
 * draws natively (it ships its native graphics for x86-64 Linux, not for Arm). Not a test: its
 * name escapes surefire's default includes, so only -Dtest=FrameStart runs it.
 *
 * -Dframe.device=tv  a television configuration (qualifiers television, w960dp-h540dp)
 * -Dframe.email=E -Dframe.password=P [-Dframe.profile=NAME]  makes this account in the service
 *                    (confirmed, with a household and one profile), signs in through the app's
 *                    own sign-in form and picks the profile
 * -Dframe.release    publishes the build's app update on downloads.example first, so the app
 *                    offers it a moment after it starts
 * -Dframe.cast       with an account: its household gets the provider's source; the app plays a
 *                    movie of it and casts it from the player to the Cast stand-in's TV, which
 *                    reads its stream; the start prints what the TV shows
 */
package stubs.start;

import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.cast.CastReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.dalnodor.android.FrameActivity;
import app.dalnodor.android.FrameRun;
import stubs.service.FrameService;
import stubs.service.Updates;

@RunWith(FrameStart.Runner.class)
public class FrameStart {
    private static final boolean NATIVE = System.getProperty("os.arch").matches("amd64|x86_64");

    /** Robolectric with its native graphics where it ships them, so the screenshot shows the screen. */
    public static final class Runner extends RobolectricTestRunner {
        static {
            if (NATIVE) System.setProperty("robolectric.graphicsMode", "NATIVE");
        }

        public Runner(Class<?> type) throws InitializationError {
            super(type);
        }
    }

    private static final boolean TV = "tv".equals(System.getProperty("frame.device"));

    @Test
    public void phone() throws Exception {
        assumeTrue(!TV);
        run("phone");
    }

    @Test
    @Config(qualifiers = FrameRun.TV)
    public void tv() throws Exception {
        assumeTrue(TV);
        run("tv");
    }

    /** Plays a movie and casts it from the player to the stand-in's TV; the phone goes back to the catalog. */
    private static void cast() {
        FrameRun.click("Movies");
        FrameRun.click("Shorts");
        FrameRun.click("Short Film No. 50");
        FrameRun.click("Play");
        FrameRun.click("Cast to a TV");
        FrameRun.click("Living room TV");
        FrameRun.settle(() -> FrameRun.activity() instanceof FrameActivity
            && CastReceiver.TV.showing().optString("status").equals("playing"), 10_000);
    }

    private static void run(String device) throws Exception {
        String email = System.getProperty("frame.email");
        String password = System.getProperty("frame.password");
        String profile = System.getProperty("frame.profile", "Ann");
        FrameRun.Client client = email != null ? FrameRun.account(email, password, profile) : null;
        boolean cast = client != null && Boolean.getBoolean("frame.cast");
        if (cast) client.source("home.m3u");
        if (Boolean.getBoolean("frame.release")) Updates.publish(true);
        FrameRun.start();
        // The opening animation runs on the clock, which stands still until moved.
        FrameRun.advance(3_000);
        if (email != null) {
            FrameRun.signIn(email, password);
            if (FrameRun.shows(profile)) FrameRun.click(profile);
            FrameRun.advance(3_000);
        }
        if (cast) cast();
        System.out.println("FRAME on a " + device + ", " + FrameRun.activity().getClass().getSimpleName() + ":");
        for (String text : FrameRun.texts()) System.out.println("  " + text);
        if (cast) System.out.println("The TV shows: " + CastReceiver.TV.showing());
        System.out.println("Outbox:");
        for (String mail : FrameService.outbox()) System.out.println("  " + mail);
        if (!NATIVE) return;
        Activity activity = FrameRun.activity();
        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File file = new File("target/frame-start-" + device + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
