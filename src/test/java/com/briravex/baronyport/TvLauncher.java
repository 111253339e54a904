/*
 * Launches the app under Robolectric as a TV launcher would and lets a person watch it. launch and
 * screenText are also the helpers that ReceiveFromPcActivityTest uses to open the screen and read
 * it. run polls every 100 ms, advancing the main looper so posted updates apply, prints the text
 * whenever it changes, and destroys the screen once the deadline passes.
 */
package com.briravex.baronyport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/// Plays the TV launcher under Robolectric, for a person to try the app: opens the app's launch
/// activity, prints the log and the screen's text whenever it changes, keeps the screen open for
/// -Dseconds (180 by default), then leaves it. Its name ends neither in Test nor Tests, so a plain
/// `mvn test` skips it; run it with
/// `mvn test -Dtest=TvLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
@RunWith(RobolectricTestRunner.class)
public class TvLauncher {
    /** Starts the activity that the launcher starts, as the launcher resolves it. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the intent's component name, so this opens whichever activity the
        // manifest marks for launch rather than a fixed class.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, as a real launch would.
        return Robolectric.buildActivity(type, intent).setup();
    }

    static String screenText(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects the content view's first child to be a TextView, as ReceiveFromPcActivity sets
        // it.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        // Sends the app's Log output to the console, next to the screen dumps.
        ShadowLog.stream = System.out;
        ActivityController<? extends Activity> screen = launch();
        long end = System.currentTimeMillis() + Long.getLong("seconds", 180) * 1000;
        String shown = "";
        while (true) {
            Thread.sleep(100);
            // Sleeping lets the server's thread work in real time; idling the looper then runs
            // what it posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String text = screenText(screen.get());
            if (!text.equals(shown)) {
                System.out.println("--- screen ---\n" + text + "\n--------------");
                shown = text;
            }
            if (screen.get().isDestroyed()) {
                break;
            }
            if (System.currentTimeMillis() >= end) {
                // The loop continues after destroying, so the next pass prints the text left by
                // stopping and then leaves at the isDestroyed check.
                screen.pause().stop().destroy();
            }
        }
    }
}
