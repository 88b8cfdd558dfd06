/*
 * Runs the start-up flow as a loop over a stack of open screens, one action per round. After the
 * main looper settles, a round either launches the next activity the top screen started, pops a
 * finishing screen and hands its result down, types the start.input text once, or stops when none
 * of these applies. ClosingShadow's set links finishActivity calls to the loop, which finishes the
 * screen with that request code once it reaches the top. At most 20 rounds run, after which the
 * screen left on top is printed and drawn to a PNG.
 */
package com.aldetro.drastic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.nds.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app under Robolectric as the launcher does (README): launches SplashActivity, follows
 * each activity started from there, prints what the screen that stays shows and saves a screenshot
 * of it as target/start-screen.png. With -Dstart.input=TEXT, a screen that stays with a text
 * field gets TEXT typed into it and its first button pressed, as a user would. Not part of the
 * test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.ClosingShadow.class)
public class StartApp {

    /** Keeps the request codes that Activity.finishActivity closes, as the system would. */
    @Implements(Activity.class)
    public static class ClosingShadow extends ShadowActivity {
        /**
         * Static and shared with the loop in start; each request code is removed as soon as it has
         * been acted on.
         */
        static final Set<Integer> closed = new HashSet<>();

        @Implementation
        protected void finishActivity(int requestCode) {
            closed.add(requestCode);
        }
    }

    /**
     * Pairs an open activity with the request code it was started with; -1 marks the splash
     * screen, which no screen waits on.
     */
    private static class Screen {
        final Activity activity;
        final int requestCode;

        Screen(Activity activity, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
        }
    }

    @Test
    public void start() throws Exception {
        // The external storage of a device, where SplashActivity makes its games folder.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
        // A new install: no games folder and no system folder from an earlier start.
        delete(new File("/storage/emulated/0/Android/data/com.aldetro.drastic"));
        delete(new File("/storage/emulated/0/DraStic"));
        Deque<Screen> stack = new ArrayDeque<>();
        stack.push(new Screen(launch(new Intent().setClassName("com.aldetro.drastic",
                SplashActivity.class.getName())), -1));
        String input = System.getProperty("start.input");
        // Each round does exactly one thing, and the 20-round limit ends chains of screens that
        // keep starting one another.
        for (int step = 0; step < 20 && !stack.isEmpty(); step++) {
            settle();
            Screen top = stack.peek();
            // Acts on a finishActivity call aimed at the top screen's request code; the finish
            // then shows up below as isFinishing.
            if (ClosingShadow.closed.remove(top.requestCode)) {
                top.activity.finish();
            }
            ShadowActivity shadow = shadowOf(top.activity);
            // Started activities are checked before finishing. A screen that both starts another
            // and finishes is therefore followed first and popped in a later round, once it is on
            // top again.
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            if (next != null) {
                System.out.println("started " + next.intent.getComponent().getClassName()
                        + (next.requestCode >= 0 ? " for result " + next.requestCode : ""));
                Activity started;
                try {
                    started = launch(next.intent);
                } catch (ClassNotFoundException e) {
                    System.out.println("  not in this build: " + next.intent);
                    return;
                }
                stack.push(new Screen(started, next.requestCode));
            } else if (top.activity.isFinishing()) {
                stack.pop();
                System.out.println("finished " + top.activity.getClass().getName()
                        + " with result " + shadow.getResultCode());
                // Only a screen started for a result hands one down. receiveResult is given the
                // intent that screen was launched with, the same intent its caller started, so the
                // caller's request code can be matched.
                if (top.requestCode >= 0 && !stack.isEmpty()) {
                    shadowOf(stack.peek().activity).receiveResult(top.activity.getIntent(),
                            shadow.getResultCode(), shadow.getResultIntent());
                }
            } else if (input != null && type(top.activity.getWindow().getDecorView(), input)) {
                System.out.println("typed \"" + input + "\" on " + top.activity.getClass().getName());
                input = null;
            } else {
                // Nothing was started, nothing is finishing and there is nothing to type, so this
                // screen is the one that stays.
                break;
            }
        }
        if (stack.isEmpty()) {
            System.out.println("no screen stays");
            return;
        }
        Activity shown = stack.peek().activity;
        System.out.println("screen shown: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        print(root, "  ");
        // Each side is at least 1 pixel, because createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must exist there for
        // the write to succeed.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static Activity launch(Intent intent) throws Exception {
        // Class.forName throws the ClassNotFoundException that start catches; asSubclass throws
        // ClassCastException when the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Deletes file, and what it holds; the job tests start from a new install with it too. */
    public static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there; the results of delete are ignored.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    /** Types the text into the screen's first text field and presses its first button. */
    private static boolean type(View root, String text) {
        // Each is the first match of its own depth-first walk, so the two need not be related;
        // nothing is changed unless both exist.
        EditText field = find(root, EditText.class);
        Button button = find(root, Button.class);
        if (field == null || button == null) {
            return false;
        }
        field.setText(text);
        button.performClick();
        return true;
    }

    /**
     * Pre-order depth-first search: the view itself is checked before its children, the first
     * match in child order wins, and null comes back when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void settle() throws InterruptedException {
        // Ten rounds of running due main-looper tasks with 100 ms of real sleep in between, about
        // one second in all, so work from other threads can post back before the next step.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void print(View view, String indent) {
        // An invisible or gone view hides its whole subtree. The text of every visible TextView,
        // buttons and fields included, is printed at the same indent.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
