/*
 * Runs the app under Robolectric from the host side. launch and start build activities through
 * their full setup, and runUntil interleaves sleeps with main-looper idles. The start test
 * launches with any EXTRAS set as system properties, prints the toast and dialog text, and follows
 * each queued activity start. AppTest calls these helpers statically, so both read the same
 * Robolectric shadow state: the latest toast, the latest dialog and the queue of started
 * activities.
 */
package com.welvitor.ot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The start: the host's part of running the app, in Robolectric, against the update server that -Dupdate.server names.
// It launches the launcher activity, runs the main looper until the version check is answered, starts each
// activity that the app starts, and prints what the user sees. The tests drive the app through it too.
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * The names start copies from same-named system properties; AppTest expects each to reach
     * MainActivity unchanged.
     */
    static final String[] EXTRAS = {"userMsisdn", "verifyCode", "randCode", "opType"};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Activity launch(Intent extras) {
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and putExtras would then throw a NullPointerException.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(intent.putExtras(extras));
    }

    static Activity start(Intent intent) {
        try {
            // Only the component class name is read, so an intent without an explicit component
            // fails here, and a non-Activity class makes asSubclass throw ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    // Runs the main looper, as the device would, until done (ten seconds at most).
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before every round, so a true one returns at once; after the
        // last round it returns quietly and the caller's asserts report the timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Sleeping gives background threads time to post results to the main looper, and idle
            // then runs what they queued.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // The version check is answered by a toast, a dialog or a started activity.
    static boolean answered() {
        // peek, unlike getNext, leaves the intent queued for start to consume later.
        return ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() != null
                || shadowOf(app()).peekNextStartedActivity() != null;
    }

    static List<View> views(View view) {
        // Pre-order: a view comes before its descendants, and a non-group yields only itself.
        List<View> all = new ArrayList<>(Collections.singletonList(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    static String webUrl(Activity activity) {
        for (View view : views(activity.getWindow().getDecorView())) {
            // Only the first WebView in pre-order counts; the result is null both when none exists
            // and when nothing was loaded.
            if (view instanceof WebView) {
                return shadowOf((WebView) view).getLastLoadedUrl();
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        Intent extras = new Intent();
        for (String name : EXTRAS) {
            if (System.getProperty(name) != null) {
                extras.putExtra(name, System.getProperty(name));
            }
        }
        Activity activity = launch(extras);
        runUntil(AppStart::answered);
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("dialog:");
            for (View view : views(dialog.getWindow().getDecorView())) {
                if (view instanceof TextView && ((TextView) view).length() > 0) {
                    System.out.println("  " + ((TextView) view).getText());
                }
            }
        }
        // Each started activity may queue another, which is taken next; activity ends as the last
        // one built, or the launcher activity if none was started.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            activity = start(next);
        }
        String url = webUrl(activity);
        System.out.println("on screen: " + activity.getClass().getName() + (url == null ? "" : ", web view: " + url));
    }
}
