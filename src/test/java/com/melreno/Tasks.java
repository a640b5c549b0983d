package com.melreno;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MenuItem;

import com.melreno.db.Card;
import com.melreno.db.DatabaseHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs the app's AsyncTasks and main-looper work to completion. */
public final class Tasks {
    private static PausedExecutorService executor;

    /** Call before the activity starts its first task. */
    public static void install() {
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** Picks an item of the options menu that the activity inflates. */
    public static void menu(Activity activity, int id) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        assertNotNull(item);
        activity.onOptionsItemSelected(item);
    }

    /** The card as the database holds it now. */
    public static Card stored(char kanji) {
        Card card = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getCardDao().queryForId((int) kanji);
        DatabaseHelper.releaseHelper();
        return card;
    }

    /** Runs the tasks' background work alone. */
    public static void background() {
        executor.runAll();
    }

    public static void runAll() {
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (executor.runAll() > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
