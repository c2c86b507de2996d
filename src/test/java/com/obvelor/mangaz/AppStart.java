/*
 * Test helpers that launch the app through Robolectric and let its asynchronous work finish.
 * startApp and startActivity build activities up to the resumed state and then settle. settle
 * moves the main looper's fake clock on in 100 ms slices, with short real sleeps so that
 * background threads can post their results back. waitFor repeats settle until a condition holds.
 * The start test uses them to print every visible text and save a PNG of the screen.
 */
package com.obvelor.mangaz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvelor.mangaz.control.activity.SplashActivity;
import com.obvelor.mangaz.control.downloadservice.SampleSchedulingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as Android would (MainAplication.onCreate, the
 * launcher SplashActivity, then the activity it starts), prints the texts the screen shows and
 * writes a PNG of the screen. Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainAplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity screen = startApp();
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : screenTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The screenshot system property can set the output path. Otherwise it is
        // target/screen.png under the working directory.
        File png = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
        screenshot(screen, png);
        System.out.println("Picture of the screen: " + png);
    }

    /** The host's part: launches SplashActivity and then the activity it starts. */
    public static Activity startApp() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // If SplashActivity started nothing during the settle, the splash itself is returned as
        // the screen.
        if (next == null) {
            return splash;
        }
        return startActivity(next);
    }

    /** Starts the activity an Intent names, as Android would, and lets the screen settle. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startActivity(Intent intent) {
        try {
            // The Intent must name an explicit component. The class is loaded by name with an
            // unchecked cast, so a wrong type shows up as a ClassCastException at the caller.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, post-create, resume and visible, like a normal launch.
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            settle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's part: runs the background check's service an Intent starts, to its end. */
    public static void runService(Intent intent) {
        Robolectric.buildIntentService(SampleSchedulingService.class, intent).create().handleIntent().destroy();
        settle();
    }

    /** Runs what the main thread has queued, letting background work that posts back finish. */
    public static void settle() {
        // 20 rounds of 100 ms fake time and a 20 ms real sleep: 2 seconds on the looper clock, and
        // at least 0.4 s for other threads.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A final idle runs whatever the last sleep let be posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds, and fails the test if it does not in time. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            // Up to 50 settles, so the condition gets up to 100 seconds of fake time.
            for (int i = 0; i < 50 && !condition.call(); i++) {
                settle();
            }
            assertTrue("condition not met in time", condition.call());
        } catch (Exception e) {
            // A condition that throws fails the test as an AssertionError wrapping the cause. A
            // false result fails through the assertTrue above.
            throw new AssertionError(e);
        }
    }

    public static java.util.List<String> screenTexts(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, java.util.List<String> texts) {
        // A hidden view, or one with no part on screen, is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first, so a group's texts come in the order of its children in the tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    public static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A view that has not been laid out has a
        // width of 0, and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
