/*
 * Test helpers that read a Robolectric activity the way a person would and wait on background
 * work. text() walks the window's view tree depth-first and writes one line per visible widget.
 * find() returns the one shown TextView with an exact text. waitFor() keeps draining the main
 * looper until a condition holds. freshFileProvider() has to run before each test's first
 * FileProvider.getUriForFile call. Every member is static and nothing is shared between calls.
 */
package net.nordatro.arkisscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

/** What a person sees on a screen, and waiting for work that the app does off the main thread. */
final class Screen {
    private Screen() {}

    /** The visible texts, one a line; a button's in brackets, a spinner's choices after a '>'. */
    static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        // Starting at the decor view covers the whole window, not only the content view, so the
        // result may hold lines beyond the activity's own layout.
        walk(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void walk(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, because its children are never
        // reached.
        if (view.getVisibility() != View.VISIBLE) return;
        // Spinner is tested before ViewGroup because a Spinner is also a ViewGroup. All adapter
        // items are listed, not just the views the spinner has built, and its children are not
        // walked. With two items and position 1 selected, the output is "  A12 · Box" and then ">
        // ★ Desk".
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            // A spinner with no adapter writes nothing.
            for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
                out.append(i == spinner.getSelectedItemPosition() ? "> " : "  ")
                        .append(spinner.getAdapter().getItem(i)).append('\n');
            }
        } else if (view instanceof Button) {
            // Button is tested before TextView because Button extends TextView. A button with no
            // text still gives "[]".
            out.append('[').append(((Button) view).getText()).append("]\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are walked in index order, so the lines follow the layout's order.
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), out);
        }
    }

    /**
     * FileProvider keeps each authority's folders in a static cache, which outlives a test in
     * Robolectric while every test gets a new cache folder: this empties it.
     */
    static void freshFileProvider() throws ReflectiveOperationException {
        // The field is static, so get(null) reads it. If a FileProvider without this field is
        // used, this throws NoSuchFieldException.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** The visible view that shows exactly this text. */
    static TextView find(Activity activity, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches by case-insensitive containment, so the loop below keeps
        // only an exact, shown match.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // isShown also checks every ancestor's visibility. The first match found wins.
            if (view.isShown() && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        }
        throw new AssertionError("not on screen: " + text);
    }

    /** Runs what the main looper holds until done is true, for at most 20 seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline uses wall-clock time, because background threads run in real time while the
        // looper is drained by hand.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // idle() runs everything posted to the main looper, including results posted back by
            // background threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that becomes true on
            // the last pass still succeeds.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The short sleep gives background threads time to post their work before the next
            // drain.
            Thread.sleep(20);
        }
    }
}
