/*
 * Runs the dashboard under Robolectric and checks it against the database filled on its first
 * start. start() builds and resumes MainActivity and lets the queued start-up work finish, so each
 * test begins with 17 cards, 10 of them enabled and counted at level 1. Tests edit cards directly
 * through the DAO and release the helper after each use. They then pause and resume the activity
 * so it reads the database again, and check the level counts, the daily statistic row, started
 * intents, settings, backup files and toasts.
 */
package com.melreno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.melreno.db.Card;
import com.melreno.db.CardDao;
import com.melreno.db.DatabaseHelper;
import com.melreno.db.Statistic;
import com.melreno.util.ExternalBackupManager;
import com.melreno.util.TimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        Tasks.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Tasks.runAll();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each call takes the shared helper; callers pair it with releaseHelper once done.
     */
    private CardDao cards() {
        return DatabaseHelper.getInstance(activity).getCardDao();
    }

    @Test
    public void firstStartLoadsCardsAndShowsDashboard() {
        CardDao dao = cards();
        assertEquals(17, dao.countOf());
        assertEquals(10, dao.queryForEq("enabled", true).size());
        // Cards are keyed by the kanji's code point, so the char cast to int is the id.
        Card one = dao.queryForId((int) '一');
        assertEquals("one", one.rtkKeyword);
        // Several readings share one string joined by semicolons, and a card without kun readings
        // stores null.
        assertEquals("イチ;イツ", one.readingsOn);
        assertEquals(1, one.level);
        assertEquals(null, dao.queryForId((int) '工').readingsKun);
        DatabaseHelper.releaseHelper();

        // The 10 enabled cards are at level 1 and due, so level 1 and the due line both show 10
        // while level 5 is empty.
        assertEquals("10", text(R.id.card_count_1));
        assertEquals("0", text(R.id.card_count_5));
        assertEquals("10 cards to review today", text(R.id.due_count));
        // The dashboard also records the day's counts in a statistic row keyed by
        // TimeUtil.getToday(true).
        Statistic today = DatabaseHelper.getInstance(activity).getStatisticDao()
                .queryForId(TimeUtil.getToday(true));
        DatabaseHelper.releaseHelper();
        assertEquals(10, today.cardCount1);
        // the content, not the loading indicator, shows
        assertEquals(0, ((android.widget.ViewSwitcher) activity.findViewById(R.id.main_switcher)).getDisplayedChild());
    }

    @Test
    public void dashButtonsOpenTheirScreens() {
        int[] ids = { R.id.dash_browse, R.id.dash_practice, R.id.dash_progress, R.id.dash_help };
        Class<?>[] screens = { BrowseActivity.class, PracticeActivity.class, ProgressActivity.class, HelpActivity.class };
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            if (ids[i] == R.id.dash_practice) {
                // With true as the default, this passes only if the extra is sent as false: with
                // cards due, practice is a normal session.
                assertFalse(intent.getBooleanExtra(PracticeActivity.CRAM_FLAG, true));
            }
        }
    }

    @Test
    public void nothingDueStartsCramAndHidesDueLine() {
        CardDao dao = cards();
        for (Card card : dao.queryForAll()) {
            // 86400000 ms is one day, so every card falls due three days ahead and nothing is due
            // today.
            card.dueDate = TimeUtil.getToday(true) + 86400000L * 3;
            dao.update(card);
        }
        DatabaseHelper.releaseHelper();
        controller.pause().resume();
        Tasks.runAll();
        assertEquals(View.GONE, activity.findViewById(R.id.due_count).getVisibility());
        activity.findViewById(R.id.dash_practice).performClick();
        // Here the default is false, so the extra must be sent as true: with nothing due, practice
        // opens as a cram session.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra(PracticeActivity.CRAM_FLAG, false));
    }

    @Test
    public void resumingOnALaterDayCountsForThatDay() throws Exception {
        // the dashboard was opened yesterday and stayed in the background past midnight
        java.lang.reflect.Field today = MainActivity.class.getDeclaredField("today");
        // Moving the private day field one day back makes resume see a new day; the real today's
        // row must then count 一 at level 2, so cardCount2 is 1.
        today.setAccessible(true);
        today.setLong(activity, TimeUtil.getToday(true) - 86400000L);
        CardDao dao = cards();
        Card one = dao.queryForId((int) '一');
        one.level = 2;
        dao.update(one);
        DatabaseHelper.releaseHelper();
        controller.pause().resume();
        Tasks.runAll();
        Statistic row = DatabaseHelper.getInstance(activity).getStatisticDao().queryForId(TimeUtil.getToday(true));
        DatabaseHelper.releaseHelper();
        assertEquals(1, row.cardCount2);
    }

    @Test
    public void settingsOpenWithDefaultsAndSummaries() {
        // The first start wrote the default settings as strings, so the limit reads back as "20".
        assertEquals("20", PreferenceManager.getDefaultSharedPreferences(activity).getString("practice_limit", null));
        Tasks.menu(activity, R.id.menu_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        android.preference.PreferenceActivity screen = settings.get();
        assertEquals("20 cards / session", screen.findPreference("practice_limit").getSummary().toString());
        assertEquals("English keyword first", screen.findPreference("practice_mode").getSummary().toString());
        assertEquals("3 days", screen.findPreference("review_interval_2").getSummary().toString());
        // an edit refreshes the summaries
        ((android.preference.EditTextPreference) screen.findPreference("practice_limit")).setText("5");
        assertEquals("5 cards / session", screen.findPreference("practice_limit").getSummary().toString());
        settings.pause().stop().destroy();
    }

    @Test
    public void backupThenRestoreBringsCardsBack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CardDao dao = cards();
        Card four = dao.queryForId((int) '四');
        four.level = 3;
        // The hint contains a comma, so the round trip through the CSV backup checks that such a
        // field survives.
        four.hint = "a box, with legs";
        dao.update(four);
        DatabaseHelper.releaseHelper();

        Tasks.menu(activity, R.id.menu_backup);
        Tasks.runAll();
        assertEquals(activity.getString(R.string.msg_backup_success), ShadowToast.getTextOfLatestToast());
        File file = new File(new ExternalBackupManager(activity).getFilePath());
        assertEquals(new File(new File(Environment.getExternalStorageDirectory(), "MelreNo"), "cards.csv"), file);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        int lines = 0;
        while (reader.readLine() != null) lines++;
        reader.close();
        // 17 cards give 17 lines, so the file holds one line per card and no header.
        assertEquals(17, lines);

        // Changes after the backup that the restore must undo: 四 back to level 1, disabled and
        // without its hint, and 五 given a hint.
        dao = cards();
        four = dao.queryForId((int) '四');
        four.level = 1;
        four.hint = null;
        four.enabled = false;
        dao.update(four);
        Card five = dao.queryForId((int) '五');
        five.hint = "five";
        dao.update(five);
        DatabaseHelper.releaseHelper();
        controller.pause().resume();
        Tasks.runAll();
        // Only enabled cards count: with 四 at level 3 there were 9 at level 1, and 四 disabled at
        // level 1 adds nothing, so it stays 9.
        assertEquals("9", text(R.id.card_count_1));

        Tasks.menu(activity, R.id.menu_restore);
        Tasks.runAll();
        assertEquals(activity.getString(R.string.msg_restore_success), ShadowToast.getTextOfLatestToast());
        four = Tasks.stored('四');
        assertEquals(3, four.level);
        assertTrue(four.enabled);
        assertEquals("a box, with legs", four.hint);
        // The backup held no hint for 五, so the restore clears the one added after it.
        assertNull(Tasks.stored('五').hint);
        // the counts are refreshed after a restore
        assertEquals("9", text(R.id.card_count_1));
        assertEquals("1", text(R.id.card_count_3));
    }

    @Test
    public void backupAndRestoreReportMissingStorageAndFile() {
        // With storage removed, each operation shows two toasts: the cause first, then the
        // failure.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Tasks.menu(activity, R.id.menu_backup);
        Tasks.runAll();
        assertToasts(R.string.msg_no_external, R.string.msg_backup_failed);

        // Clears the toast count so that assertToasts can require exactly two again.
        ShadowToast.reset();
        Tasks.menu(activity, R.id.menu_restore);
        Tasks.runAll();
        assertToasts(R.string.msg_no_external, R.string.msg_restore_failed);

        ShadowToast.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Tasks.menu(activity, R.id.menu_restore);
        Tasks.runAll();
        // Storage is mounted now, but this test never wrote a backup, so restore reports that the
        // file is missing.
        assertToasts(R.string.msg_no_backup, R.string.msg_restore_failed);
    }

    /**
     * Requires exactly two toasts, with first among them and second as the latest.
     */
    private void assertToasts(int first, int second) {
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(activity.getString(first)));
        assertEquals(activity.getString(second), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheAboutDialog() {
        Tasks.menu(activity, R.id.menu_about);
        Tasks.runAll();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // button1 is the platform id of an alert dialog's positive button.
        assertNotNull(dialog.findViewById(android.R.id.button1));
        assertEquals("About", shadowOf((android.app.AlertDialog) dialog).getTitle().toString());
    }
}
