/*
 * Drives the app's activities and services by hand through Robolectric controllers, and keeps them
 * in static lists that copy Android's task stack and service registry. start() and open() push
 * activities through launch(); after each looper pass, step() calls follow(), which takes the
 * app's queued activity and service starts and pops finished activities. settle() repeats these
 * steps until the looper is idle and no other thread is running the app's code. The screen helpers
 * walk the window roots from the topmost down and find views by text, hint or description, so a
 * click or typed value reaches what the user would see first. Client talks to FrameService over
 * HTTP with its own cookie to set up accounts and sources. All state is static: start() resets it,
 * and open() only drops a stale stack, so activity() and the screen helpers need a start() or
 * open() first.
 */
package app.dalnodor.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.service.FrameService;

/**
 * Runs the app as Android would, against the web service's stand-in (stubs/java/stubs/service),
 * for the job tests and the start: launches the manifest's activities, settles the main looper
 * while background calls finish, and reads and works the screen by its texts.
 */
public final class FrameRun {
    /** The television configuration, for @Config(qualifiers = FrameRun.TV). */
    public static final String TV = "w960dp-h540dp-television";
    /** The app's activities, bottom to top. */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The intents that started the app's activities, oldest first. */
    private static final List<Intent> launched = new ArrayList<>();
    /** The app's running services by class name. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Start ids, as Android numbers a service's starts. */
    private static int starts;
    /** Threads running the app's code, since when. */
    private static final Map<Thread, Long> busySince = new HashMap<>();

    /**
     * Starts the service and readies the host: the JDK's HttpURLConnection, which Robolectric's
     * app uses, lacks PATCH, which Android's has.
     */
    public static void service() {
        FrameService.start();
        try {
            // Unsafe reads and rewrites the static slot directly without making the private field
            // accessible. It stores a copy of the array with PATCH appended.
            Field field = HttpURLConnection.class.getDeclaredField("methods");
            sun.misc.Unsafe unsafe = unsafe();
            Object base = unsafe.staticFieldBase(field);
            long offset = unsafe.staticFieldOffset(field);
            List<String> methods = new ArrayList<>(Arrays.asList((String[]) unsafe.getObject(base, offset)));
            // Every start, open and account calls this, so the check keeps PATCH from being added
            // a second time.
            if (!methods.contains("PATCH")) methods.add("PATCH");
            unsafe.putObject(base, offset, methods.toArray(new String[0]));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static sun.misc.Unsafe unsafe() throws ReflectiveOperationException {
        // The Unsafe instance is taken from its private static field by reflection.
        Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return (sun.misc.Unsafe) field.get(null);
    }

    /** Starts the app from the launcher: the manifest's MAIN/LAUNCHER activity, in this test's configuration. */
    public static Activity start() {
        // The service and the host settings are set up before any activity exists, so the first
        // activity finds them in place when it is created.
        service();
        signed();
        decoder();
        // androidx MediaRouter keeps the platform router it took in an earlier test, whose state
        // Robolectric clears; asking for it again gives the new one.
        RuntimeEnvironment.getApplication().getSystemService(Context.MEDIA_ROUTER_SERVICE);
        // A new start in the same test finds the app's earlier activities gone, as after its
        // process ended; an earlier test's are gone with that test's windows.
        if (!stack.isEmpty() && WindowManagerGlobal.getInstance().getWindowViews()
            .contains(activity().getWindow().getDecorView())) {
            // The old activities are wound down only while the earlier top's window is still
            // attached. The top loses focus, pauses and stops, then every controller is destroyed,
            // bottom first.
            top().windowFocusChanged(false).pause().stop();
            for (ActivityController<? extends Activity> earlier : stack) earlier.destroy();
        }
        // The stack, the launch record and the services restart here; busySince and the starts
        // counter carry on.
        stack.clear();
        launched.clear();
        services.clear();
        // The launcher intent resolves through the manifest. settle() then lets the first
        // activity's calls finish before it is returned.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        settle();
        return activity();
    }

    /**
     * The host's part: the installed app is signed with the key that signs the build's update
     * (build/update-apk.sh), as a release and its update are.
     */
    private static void signed() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            // The frame.update system property overrides the directory; without it the file is
            // read from target/update/signer.cer, relative to the working directory. A missing
            // file fails with IllegalStateException.
            byte[] certificate = Files.readAllBytes(
                Path.of(System.getProperty("frame.update", "target/update"), "signer.cer"));
            // Replacing the signatures in the mutable package info changes what the package
            // manager reports for the app's own package.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[] {new Signature(certificate)};
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The host's part: Robolectric's Android has no codecs, so it gets an AAC decoder, which
     * gives each AAC frame (1024 samples of the media's mono sound) as 1024 samples of silence in
     * 16-bit PCM: 2048 bytes, whole 4-byte words as the player needs. Players then play in real time.
     */
    private static void decoder() {
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
        // Listing the codec with AAC capabilities lets the app find a decoder by MIME type. The
        // name links it to the decoder behaviour set next.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("frame.aac")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(aac).build()).build());
        // The two sizes are the input and output buffer capacities. The output fits exactly one
        // frame: 1024 samples × 2 bytes = 2048.
        ShadowMediaCodec.addDecoder("frame.aac", new ShadowMediaCodec.CodecConfig(8192, 2048,
            (in, out) -> {
                // Empty input gives no output. Any nonempty input, whatever its length, gives
                // exactly one silent frame.
                if (in.hasRemaining()) out.put(new byte[2048]);
                // The whole input buffer is marked as read, so nothing is left over for the next
                // call.
                in.position(in.limit());
            }));
    }

    /** Takes the intent the app sent to another app (a settings screen, the installer), whose screen covers the app's. */
    public static Intent away() {
        // Robolectric records each activity start, and this removes the oldest one. follow()
        // leaves an intent for another app at the head of that record, so it is this intent.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (sent == null) throw new AssertionError("The app opened nothing:\n" + screen());
        // The app's top activity goes to the background as it would under another app's screen;
        // back() undoes exactly this.
        top().windowFocusChanged(false).pause().stop();
        return sent;
    }

    /** The user comes back to the app from another's screen. */
    public static void back() {
        // Android returns to a stopped activity in the order restart, resume, focus. It assumes
        // the top was stopped by away().
        top().restart().resume().windowFocusChanged(true);
        settle();
    }

    /**
     * Opens a link as Android would: a VIEW intent for the activity whose filter takes it, handed
     * to that activity when it is on top and not launched anew each time (onNewIntent), otherwise
     * started.
     */
    public static Activity open(String link) {
        // open may be a test's first call, so it also starts the service and adds PATCH.
        service();
        // Activities of an earlier test belong to its application, not this one.
        if (!stack.isEmpty() && activity().getApplication() != RuntimeEnvironment.getApplication()) stack.clear();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo info = resolve(view);
        // The intent goes to the top instance only when it is of the same class and its launch
        // mode isn't standard. For example, a singleTop activity on top gets onNewIntent, while a
        // standard one gets a new instance on top of itself.
        if (!stack.isEmpty() && activity().getClass().getName().equals(info.activityInfo.name)
            && info.activityInfo.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
            // The intent is made explicit, as launch() makes the intents it starts.
            top().newIntent(view.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        } else launch(view);
        settle();
        return activity();
    }

    /** The intent that last started an activity of this type since the start, or null. */
    public static Intent launched(Class<? extends Activity> type) {
        // Searching from the end finds the newest match. Only intents that went through launch()
        // are recorded, so one delivered to the top by open() isn't found.
        for (int i = launched.size() - 1; i >= 0; i--) {
            if (type.getName().equals(launched.get(i).getComponent().getClassName())) return launched.get(i);
        }
        return null;
    }

    /** The activity on top. */
    public static Activity activity() {
        return top().get();
    }

    private static ActivityController<? extends Activity> top() {
        // With no activity running this throws IndexOutOfBoundsException, so activity() needs a
        // start() or open() first.
        return stack.get(stack.size() - 1);
    }

    private static ResolveInfo resolve(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving a copy limited to the app's package leaves other apps' filters out and doesn't
        // change the caller's intent.
        ResolveInfo info = app.getPackageManager().resolveActivity(
            new Intent(intent).setPackage(app.getPackageName()), 0);
        if (info == null) throw new AssertionError("No activity of the manifest takes " + intent);
        return info;
    }

    private static void launch(Intent intent) {
        ResolveInfo info = resolve(intent);
        // Android honours the manifest's enableOnBackInvokedCallback, which Robolectric's reading drops.
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication().getApplicationInfo(),
            "setEnableOnBackInvokedCallback", ClassParameter.from(boolean.class, true));
        try {
            // The manifest's class must be an Activity; otherwise asSubclass throws
            // ClassCastException.
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            // Every launch is recorded for launched(), including one that only brings a running
            // activity forward.
            launched.add(intent);
            ActivityController<? extends Activity> held = forward(intent, type);
            // A reorder to an activity already on top only redelivers the intent: pause,
            // onNewIntent, resume, with no stop and no change of focus.
            if (held != null && held == top()) {
                held.pause().newIntent(intent).resume();
                return;
            }
            if (!stack.isEmpty()) {
                // The current top always loses focus, pauses and stops before another comes
                // forward. A top that finished itself meanwhile is destroyed and removed instead
                // of staying below.
                top().windowFocusChanged(false).pause().stop();
                if (activity().isFinishing()) stack.remove(stack.size() - 1).destroy();
            }
            // An activity brought forward from lower in the stack moves to the top with its
            // instance and state kept, restarting from stopped.
            if (held != null) {
                stack.remove(held);
                stack.add(held.restart().newIntent(intent).resume().windowFocusChanged(true));
                return;
            }
            // Android gives the new window focus; the opening animation waits for it.
            stack.add(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The running activity an intent reorders to the front, as Android brings it forward instead of starting another; or null. */
    private static ActivityController<? extends Activity> forward(Intent intent, Class<? extends Activity> type) {
        // Only FLAG_ACTIVITY_REORDER_TO_FRONT brings an activity forward; without it each launch
        // makes a new instance. The search starts at the bottom, so with two unfinished instances
        // of the type, the lower one is chosen.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0) return null;
        for (ActivityController<? extends Activity> running : stack) {
            if (running.get().getClass() == type && !running.get().isFinishing()) return running;
        }
        return null;
    }

    /**
     * Starts the activities and services the app started, and drops the finished ones, as Android
     * would. An intent for another app (a browser link) stays for the test to take, holding later
     * ones back.
     */
    private static void follow() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is peeked, not taken, so an intent this loop won't handle stays queued. It
        // also stops the loop, so later intents aren't started ahead of it.
        for (Intent next; (next = shadowOf(app).peekNextStartedActivity()) != null; ) {
            // An implicit intent that no activity in the app's manifest takes belongs to another
            // app, for example a browser link.
            if (next.getComponent() == null && app.getPackageManager().resolveActivity(
                new Intent(next).setPackage(app.getPackageName()), 0) == null) break;
            // An explicit intent naming another package is also left for away().
            if (next.getComponent() != null
                && !app.getPackageName().equals(next.getComponent().getPackageName())) break;
            // Only now is the intent taken off the record, then started like any of the app's own.
            shadowOf(app).getNextStartedActivity();
            launch(next);
        }
        // One instance per service, created at its first start; one that stopped itself goes.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // The map is keyed by class name, so a later start of the same service reuses its
            // instance and only runs onStartCommand again.
            ServiceController<? extends Service> running = services.get(next.getComponent().getClassName());
            try {
                if (running == null) running = Robolectric.buildService(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // starts counts over all services and never resets, so start ids keep rising through
            // the whole run: three starts of any services get 1, 2 and 3. The flags are always 0.
            services.put(next.getComponent().getClassName(), running.withIntent(next).startCommand(0, ++starts));
        }
        // A service that stopped itself is destroyed and removed; any other service stays in the
        // map.
        services.values().removeIf(running -> {
            if (!shadowOf(running.get()).isStoppedBySelf()) return false;
            running.destroy();
            return true;
        });
        // Finished activities are popped from the top down. Each activity left on top is
        // restarted, resumed and given focus, and the loop goes on while that one is finishing
        // too.
        while (!stack.isEmpty() && activity().isFinishing()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) top().restart().resume().windowFocusChanged(true);
        }
    }

    /**
     * Runs the main looper and follows activity starts until the condition holds; fails after
     * the timeout, naming what the screen shows. The clock stands still: see advance().
     */
    public static void settle(BooleanSupplier until, long timeoutMillis) {
        // The deadline is wall-clock time, because the looper's clock doesn't move while settling.
        long end = System.currentTimeMillis() + timeoutMillis;
        // Each step runs the looper's due messages, follows new starts and tests the condition;
        // when the condition fails, it sleeps 15 ms.
        while (!step(until)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; the screen shows:\n" + screen());
            }
        }
    }

    /** Settles until the app is quiet: the main looper idle and no call of the app's under way (at most 10 s). */
    public static void settle() {
        // A timeout doesn't fail here: after 10 s it simply returns, even if work is still
        // running.
        long end = System.currentTimeMillis() + 10_000;
        int quiet = 0;
        // Three looks apart, so a call handed to a worker thread but not begun isn't missed.
        while (quiet < 3 && System.currentTimeMillis() < end) {
            // Any busy look resets the count. For example, looks of quiet, busy, quiet, quiet,
            // quiet finish after the fifth, with three quiet in a row.
            quiet = step(() -> shadowOf(Looper.getMainLooper()).isIdle() && !working()) ? quiet + 1 : 0;
            // A step that finds quiet returns without sleeping, so this sleep keeps quiet looks at
            // least 15 ms apart.
            if (quiet > 0) pause();
        }
    }

    /** Settles until a visible view shows this text (or hint). */
    public static void await(String text) {
        // Fails after 10 s of wall time, listing the texts on the screen.
        settle(() -> visible(text) != null, 10_000);
    }

    /** Moves the clock on, running what falls due (polls, animations), then settles. */
    public static void advance(long millis) {
        // idleFor moves the main looper's clock by exactly this amount and runs every message that
        // falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }

    /**
     * Lets time pass until the condition holds (at most 20 s), for a player: its loading threads
     * and sound play in real time while the clock moves on 100 ms at a time.
     */
    public static void play(BooleanSupplier until) {
        // The condition is tested before each advance, so one that already holds returns without
        // moving the clock. The 20 s limit is wall time, while each round adds 100 ms of looper
        // time.
        for (long end = System.currentTimeMillis() + 20_000; !until.getAsBoolean(); advance(100)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out; the screen shows:\n" + screen());
        }
    }

    private static boolean step(BooleanSupplier until) {
        // Runs every message already due at the looper's current time; delayed ones wait for
        // advance().
        shadowOf(Looper.getMainLooper()).idle();
        // With no activity there is nothing to follow, and started intents stay queued.
        if (!stack.isEmpty()) follow();
        if (until.getAsBoolean()) return true;
        pause();
        return false;
    }

    private static void pause() {
        try {
            Thread.sleep(15);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True while another thread runs the app's code (an HTTP call, say); one that has run it for
     * over a second is taken for a stream or a player and doesn't count.
     */
    private static boolean working() {
        // Any thread but this one with a frame of the app's package anywhere in its stack counts,
        // including library code called from the app.
        long now = System.currentTimeMillis();
        Map<Thread, Long> seen = new HashMap<>();
        for (var entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("app.dalnodor.android.")) {
                    // A thread seen at the previous look keeps its first-seen time; a new one
                    // starts counting from now.
                    seen.put(entry.getKey(), busySince.getOrDefault(entry.getKey(), now));
                    break;
                }
            }
        }
        // Threads missing from this look drop out, so a thread that leaves the app's code and
        // returns to it starts counting afresh.
        busySince.clear();
        busySince.putAll(seen);
        // For example, a call first seen at 0 ms still counts at 900 ms; from 1000 ms on it no
        // longer keeps settle() waiting.
        for (long since : seen.values()) if (now - since < 1_000) return true;
        return false;
    }

    /** The views shown now, the topmost window's first. */
    private static List<View> views() {
        // Window roots are listed oldest first. Reversing them puts a dialog or popup ahead of its
        // activity, so a text in the top window is found first.
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        Collections.reverse(roots);
        List<View> views = new ArrayList<>();
        for (View root : roots) collect(root, views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        // Skipping a hidden view skips its whole subtree, since isShown also requires every
        // ancestor to be visible.
        if (!view.isShown()) return;
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    /** A text view's text, or an empty field's hint. */
    private static String text(View view) {
        if (!(view instanceof TextView)) return "";
        TextView text = (TextView) view;
        // The hint is used only for an empty EditText; a plain TextView with a hint still gives
        // its empty text.
        return text.getText().length() == 0 && view instanceof EditText && text.getHint() != null
            ? text.getHint().toString() : text.getText().toString();
    }

    private static View visible(String text) {
        for (View view : views()) {
            // A view matches on its text, on an EditText's hint even when the field has text, or
            // on its content description. Views are checked depth first from the top window.
            if (view instanceof TextView && (text.equals(text(view)) || view instanceof EditText
                && ((TextView) view).getHint() != null && text.equals(((TextView) view).getHint().toString()))
                || text.equals(String.valueOf(view.getContentDescription()))) {
                return view;
            }
        }
        return null;
    }

    /** Whether a visible view shows this text (or hint, or description). */
    public static boolean shows(String text) {
        return visible(text) != null;
    }

    /** The visible view showing this text, the field with this hint, or the view so described. */
    public static View find(String text) {
        View view = visible(text);
        // The failure lists what the screen shows, to tell a wrong text from a missing one.
        if (view == null) throw new AssertionError("No \"" + text + "\" on the screen:\n" + screen());
        return view;
    }

    /** Clicks the view showing this text once it shows (or its clickable parent, or its item in a list or grid), then settles. */
    public static void click(String text) {
        await(text);
        View target = find(text);
        // The click climbs to the nearest clickable ancestor. An AdapterView met on the way
        // instead gets an item click for the child holding the view.
        while (!target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                // The position comes from the direct child of the AdapterView, whichever view
                // inside it carried the text.
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            target = (View) target.getParent();
        }
        // With no clickable ancestor, the click goes to the root view the climb ended on.
        target.performClick();
        settle();
    }

    /**
     * Presses a key as the system delivers it, into the top window's input queue, where D-pad
     * keys move focus. The top window has focus, as Android gives it (Robolectric gives a dialog
     * none, and a window without focus drops keys). Then settles.
     */
    public static void press(int keyCode) {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        // The last root is the newest window, for example a dialog over its activity.
        View top = roots.get(roots.size() - 1);
        try {
            // getViewRootImpl isn't in the public SDK, so it is called by reflection.
            Object root = View.class.getMethod("getViewRootImpl").invoke(top);
            // Focus is given only to a window that lacks it.
            if (!top.hasWindowFocus()) ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
            Method dispatch = root.getClass().getMethod("dispatchInputEvent", InputEvent.class);
            long now = SystemClock.uptimeMillis();
            // Down and up share one timestamp, making a single press with no repeat.
            dispatch.invoke(root, new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
            dispatch.invoke(root, new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
    }

    /**
     * Types into the field with this hint or description, or the one this caption labels (or
     * stands right above, as the settings panels place them), once it shows.
     */
    public static void type(String hint, String value) {
        await(hint);
        // find's first match may be a caption. A field whose own hint or description matches takes
        // its place, wherever it falls in the window order.
        View found = find(hint);
        for (View view : views()) {
            if (view instanceof EditText && (hint.equals(String.valueOf(((EditText) view).getHint()))
                || hint.equals(String.valueOf(view.getContentDescription())))) {
                found = view;
                break;
            }
        }
        // A caption otherwise leads to its labelFor target, or else to its next sibling. The cast
        // throws ClassCastException when that view isn't an EditText.
        EditText field = (EditText) (found instanceof EditText ? found
            : found.getLabelFor() != View.NO_ID ? found.getRootView().findViewById(found.getLabelFor())
            : ((ViewGroup) found.getParent()).getChildAt(((ViewGroup) found.getParent()).indexOfChild(found) + 1));
        // The field takes focus first, as a tap would give it, then its whole content is replaced
        // by the value.
        field.requestFocus();
        field.setText(value);
    }

    /** Signs in through the app's own sign-in form, on a phone or a TV, then settles. */
    public static void signIn(String email, String password) {
        // Some layouts first show a choice of sign-in methods; when that button isn't shown, the
        // form is expected at once.
        if (shows("Sign in with email")) click("Sign in with email");
        type("Email address", email);
        type("Password", password);
        click("Sign in");
    }

    /** Presses Back as Android 13 and later deliver it, to the top window's newest callback, then settles. */
    public static void pressBack() {
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        // The newest window's root gets Back, so a dialog receives it before the activity under
        // it.
        Object window = ReflectionHelpers.callInstanceMethod(roots.get(roots.size() - 1), "getViewRootImpl");
        // The dispatcher's top callback is read through hidden methods and invoked directly on
        // this thread.
        OnBackInvokedCallback callback = ReflectionHelpers.callInstanceMethod(
            ReflectionHelpers.callInstanceMethod(window, "getOnBackInvokedDispatcher"), "getTopCallback");
        callback.onBackInvoked();
        settle();
    }

    /** The visible texts, top window first. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<>();
        // Only nonempty texts are kept, in the same topmost-first order that visible() searches.
        for (View view : views()) if (!text(view).isEmpty()) texts.add(text(view));
        return texts;
    }

    public static String screen() {
        // One visible text per line, used in the failure messages.
        return String.join("\n", texts());
    }

    /**
     * A confirmed account with a household whose first profile is the first name given (and the
     * others after it), made through the service's own API: sign-up, the outbox's link, the
     * household. Returns a client signed in to it.
     */
    public static Client account(String email, String password, String... profiles) throws IOException {
        service();
        Client client = new Client();
        // Sign-up names the first profile; the remaining profiles are added once the household
        // exists.
        client.post("/api/auth", "action", "signup", "email", email, "password", password, "name", profiles[0]);
        // The code is everything after the first "code=" in the mailed link; for example,
        // "...?code=abc" gives "abc".
        String link = FrameService.link(email);
        client.call("GET", "/auth/callback?code=" + link.substring(link.indexOf("code=") + 5), null);
        // The callback replies 302 on success. Because redirects aren't followed, this reply's
        // session cookie is the one kept.
        if (client.status != 302) throw new AssertionError("The email link didn't sign in: " + client.status);
        JSONObject home = client.post("/api/household", "name", "Home", "profileName", profiles[0]);
        String household = home.optJSONObject("household").optString("id");
        for (int i = 1; i < profiles.length; i++) {
            // Every further profile gets the same colour.
            client.post("/api/profiles", "householdId", household, "name", profiles[i], "color", "#9bb5ee");
        }
        return client;
    }

    /** Another client of the service (a phone approving a TV, a test's own setup), with its own session cookie. */
    public static final class Client {
        /**
         * Only the name=value part of the latest Set-Cookie is kept, so each client holds a single
         * cookie.
         */
        private String cookie;
        /** The last reply's status. */
        public int status;

        /** Sends a call; returns the reply's JSON object (an error's too), or null for none. */
        public JSONObject call(String method, String path, JSONObject body) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(FrameService.ORIGIN + path).openConnection();
            // Redirects come back as they are, so status shows a 302 and its cookie is caught.
            connection.setInstanceFollowRedirects(false);
            // PATCH is accepted here only after service() has added it to the JDK's list.
            connection.setRequestMethod(method);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(UTF_8));
                }
            }
            status = connection.getResponseCode();
            String set = connection.getHeaderField("Set-Cookie");
            // A Set-Cookie with Max-Age=0 clears the cookie. Otherwise everything after the first
            // semicolon is dropped: "sid=x; Path=/" keeps "sid=x".
            if (set != null) cookie = set.contains("Max-Age=0") ? null : set.split(";")[0];
            // Statuses of 400 and above are read from the error stream, so an error's JSON body is
            // returned too.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                String text = in == null ? "" : new String(in.readAllBytes(), UTF_8).trim();
                // An empty body or JSON that isn't an object, such as an array, gives null.
                Object value = text.isEmpty() ? null : new JSONTokener(text).nextValue();
                return value instanceof JSONObject ? (JSONObject) value : null;
            } catch (org.json.JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Opens a stream of server-sent events, read on a thread of its own: each event comes to
         * the queue as {event, data} until the stream ends.
         */
        public BlockingQueue<JSONObject> listen(String path) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(FrameService.ORIGIN + path).openConnection();
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            // getResponseCode waits for the headers; the body is then read on the daemon thread
            // below.
            status = connection.getResponseCode();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8));
            BlockingQueue<JSONObject> events = new LinkedBlockingQueue<>();
            Thread thread = new Thread(() -> {
                // The name carries over between lines. A data line is tagged with the last event
                // name seen, or "" before any.
                String name = "";
                try {
                    for (String line; (line = reader.readLine()) != null; ) {
                        if (line.startsWith("event:")) name = line.substring(6).trim();
                        else if (line.startsWith("data:")) {
                            // Each data line must hold a JSON object. One that doesn't throws and
                            // ends the reader, just as the stream closing does.
                            events.add(new JSONObject().put("event", name).put("data", new JSONObject(line.substring(5))));
                        }
                    }
                } catch (Exception ended) {
                    // The stream ended with the test.
                }
            });
            // As a daemon, the reader doesn't keep the JVM alive after the tests end.
            thread.setDaemon(true);
            thread.start();
            return events;
        }

        public JSONObject get(String path) throws IOException {
            return call("GET", path, null);
        }

        public JSONObject post(String path, Object... pairs) throws IOException {
            JSONObject body = new JSONObject();
            try {
                // Arguments alternate key and value. An odd count throws
                // ArrayIndexOutOfBoundsException, and a key that isn't a String throws
                // ClassCastException.
                for (int i = 0; i < pairs.length; i += 2) body.put((String) pairs[i], pairs[i + 1]);
            } catch (org.json.JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return call("POST", path, body);
        }

        /**
         * Connects a source to this client's household, as its owner would in settings: its
         * provider serves this playlist of stubs/data/provider (home.m3u: movies in versions,
         * series with episodes, live channels), which the service reads as its catalogue.
         * Returns the source's id.
         */
        public String source(String playlist) throws IOException {
            // The household id is read from the household's mobile view.
            String household = get("/api/household?view=mobile").optJSONObject("household").optString("id");
            // The url points back at FrameService's own provider path with fixed credentials. HTTP
            // isn't allowed and the relay is on.
            JSONObject reply = post("/api/sources", "householdId", household, "name", "Home IPTV",
                "url", FrameService.ORIGIN + "/provider/" + playlist, "username", "home", "password", "secret",
                "allowHttp", false, "relayEnabled", true);
            // Any status but 200 fails and shows the reply.
            if (status != 200) throw new AssertionError("The source wasn't added: " + reply);
            return reply.optJSONObject("source").optString("id");
        }
    }

    private FrameRun() {}
}
