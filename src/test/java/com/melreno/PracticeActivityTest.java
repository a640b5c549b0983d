/*
 * Drives practice sessions the way a user reaches them. The dashboard is built first so that the
 * database and default settings exist. Each session opens from the dashboard's practice button, so
 * the started intent and its cram flag come from the app. Helpers change stored cards and settings
 * before a session and answer cards by flipping and pressing a button. Stored rows are read back
 * through Tasks to check levels and due dates.
 */
package com.melreno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melreno.db.Card;
import com.melreno.db.CardDao;
import com.melreno.db.DatabaseHelper;
import com.melreno.util.TimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PracticeActivityTest {
    private ActivityController<MainActivity> main;
    private ActivityController<PracticeActivity> controller;
    private PracticeActivity activity;
    /**
     * Today's day value from TimeUtil.getToday(true), the base for every expected due date.
     */
    private long today;

    @Before
    public void start() {
        Tasks.install();
        // the dashboard creates the database and writes the default settings
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Tasks.runAll();
        today = TimeUtil.getToday(true);
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** Opens practice the way the dashboard does. */
    private void practice() {
        open();
        Tasks.runAll();
    }

    /** Opens practice and leaves its load task waiting. */
    private void open() {
        // Destroys any earlier practice activity and resumes the dashboard so that it recounts due
        // cards before its button chooses between a normal and a cram session.
        if (controller != null) controller.pause().stop().destroy();
        main.pause().resume();
        Tasks.runAll();
        main.get().findViewById(R.id.dash_practice).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(PracticeActivity.class, intent).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void answer(int id) {
        click(R.id.flip_button);
        click(id);
    }

    private CardDao dao() {
        // The application context is used because a practice activity may not exist yet.
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getCardDao();
    }

    private void store(char kanji, int level, long dueDate) {
        CardDao dao = dao();
        Card card = dao.queryForId((int) kanji);
        card.level = (byte) level;
        card.dueDate = dueDate;
        dao.update(card);
        DatabaseHelper.releaseHelper();
    }

    private long daysFromToday(int days) {
        // Calendar adds whole calendar days, so a day across a daylight-saving change is not taken
        // as exactly 86400000 ms.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(today);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    private void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(main.get()).edit();
        // Booleans go in through putBoolean, and anything else is cast to String; commit writes at
        // once, before the next session reads the settings.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value); else editor.putString(key, (String) value);
        editor.commit();
    }

    @Test
    public void sessionSchedulesAnswersAndFinishes() {
        practice();
        // All 10 enabled cards are due, so the session holds 10 and starts at card 1.
        assertEquals("Done 0 / 10", text(R.id.progress_text));
        assertEquals("# 1", text(R.id.card_index));
        ViewFlipper cardFlipper = (ViewFlipper) activity.findViewById(R.id.card_flipper);
        ViewFlipper buttons = (ViewFlipper) activity.findViewById(R.id.buttons_flipper);
        // practice_mode "0": the English card is the front
        assertNotNull(cardFlipper.getCurrentView().findViewById(R.id.keyword_text));
        click(R.id.flip_button);
        assertNotNull(cardFlipper.getCurrentView().findViewById(R.id.kanji_text));
        // After the flip, the buttons flipper shows its answer row, child 1; an answer returns it
        // to child 0.
        assertEquals(1, buttons.getDisplayedChild());

        click(R.id.correct_button);
        // A correct answer moves 一 from level 1 to level 2 and makes it due tomorrow.
        assertEquals(2, Tasks.stored('一').level);
        assertEquals(daysFromToday(1), Tasks.stored('一').dueDate);
        assertEquals("Done 1 / 10", text(R.id.progress_text));
        assertEquals(1, ((android.widget.ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertEquals(0, buttons.getDisplayedChild());

        answer(R.id.wrong_button);            // 二 goes to the end at level 1, due today
        assertEquals(today, Tasks.stored('二').dueDate);
        click(R.id.skip_button);              // 三 to the end
        answer(R.id.not_sure_button);         // 四 to the end
        // 二, 三 and 四 were queued behind the rest, so card 5 comes next; six correct answers clear
        // 5 to 10 and bring back card 2.
        assertEquals("# 5", text(R.id.card_index));
        for (int i = 0; i < 6; i++) answer(R.id.correct_button);
        assertEquals("# 2", text(R.id.card_index));
        answer(R.id.correct_button);
        answer(R.id.correct_button);
        answer(R.id.correct_button);
        // Three more correct answers clear 二, 三 and 四, which ends the session with a toast and
        // closes practice.
        assertEquals(activity.getString(R.string.msg_practice_finished), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void kanjiFirstModeAndAwakeSetting() {
        setting("practice_mode", "1");
        setting("practice_awake", true);
        practice();
        ViewFlipper cardFlipper = (ViewFlipper) activity.findViewById(R.id.card_flipper);
        assertNotNull(cardFlipper.getCurrentView().findViewById(R.id.kanji_text));
        assertEquals("一", text(R.id.kanji_text));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void markingFollowsTheLevelsIntervalsAndDueDates() {
        // Review intervals are read per level from the settings as day counts.
        setting("review_interval_5", "40");
        setting("review_interval_3", "9");
        store('一', 5, daysFromToday(-2));
        store('二', 3, daysFromToday(-1));
        practice();
        // practice cards come lowest level first
        assertEquals("# 3", text(R.id.card_index));
        for (int i = 0; i < 8; i++) answer(R.id.correct_button);
        assertEquals("# 2", text(R.id.card_index));
        answer(R.id.correct_button);
        assertEquals(4, Tasks.stored('二').level);
        // A correct answer at level 3 raises 二 to level 4 and applies review_interval_3, making it
        // due 9 days on.
        assertEquals(daysFromToday(9), Tasks.stored('二').dueDate);
        answer(R.id.correct_button);
        assertEquals(5, Tasks.stored('一').level);
        // At level 5, a correct answer keeps the level at 5 and applies review_interval_5, making
        // it due 40 days on.
        assertEquals(daysFromToday(40), Tasks.stored('一').dueDate);
    }

    @Test
    public void correctAnswerOnACardNotYetDueChangesNothing() {
        // Pushing all ten enabled cards three days out leaves none due, so the dashboard starts a
        // cram session over all 10.
        for (char c : "一二三四五六七八九十".toCharArray()) store(c, 2, daysFromToday(3));
        practice();
        assertEquals(activity.getString(R.string.msg_cram_started), ShadowToast.getTextOfLatestToast());
        assertEquals("Done 0 / 10", text(R.id.progress_text));
        answer(R.id.correct_button);
        // In cram mode, a correct answer still advances progress but leaves every level and due
        // date as stored.
        assertEquals("Done 1 / 10", text(R.id.progress_text));
        for (char c : "一二三四五六七八九十".toCharArray()) {
            assertEquals(2, Tasks.stored(c).level);
            assertEquals(daysFromToday(3), Tasks.stored(c).dueDate);
        }
    }

    @Test
    public void undoRestoresTheLastActions() {
        practice();
        answer(R.id.correct_button);
        answer(R.id.wrong_button);
        click(R.id.skip_button);
        assertEquals("# 4", text(R.id.card_index));
        // Undo runs in reverse and needs no runAll: the skip goes first, then the wrong answer is
        // undone, restoring 二's due date of 0, then the correct answer is undone, putting 一 back
        // at level 1, due 0, with done at 0.
        Tasks.menu(activity, R.id.menu_undo);
        assertEquals("# 3", text(R.id.card_index));
        Tasks.menu(activity, R.id.menu_undo);
        assertEquals("# 2", text(R.id.card_index));
        assertEquals(0, Tasks.stored('二').dueDate);
        Tasks.menu(activity, R.id.menu_undo);
        assertEquals("# 1", text(R.id.card_index));
        assertEquals(1, Tasks.stored('一').level);
        assertEquals(0, Tasks.stored('一').dueDate);
        assertEquals("Done 0 / 10", text(R.id.progress_text));
    }

    @Test
    public void hintAndDetailsOpenFromTheMenu() {
        practice();
        Tasks.menu(activity, R.id.menu_card_hint);
        Tasks.runAll();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText hint = (EditText) dialog.findViewById(R.id.hint_text);
        // The hint field takes plain text input.
        assertEquals(InputType.TYPE_CLASS_TEXT, hint.getInputType() & InputType.TYPE_MASK_CLASS);
        hint.setText("a single stroke");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Tasks.runAll();
        answer(R.id.correct_button);
        assertEquals("a single stroke", Tasks.stored('一').hint);

        Tasks.menu(activity, R.id.menu_card_detail);
        Tasks.runAll();
        // Details follow the current card, which is 二 once 一 has been answered.
        assertEquals("二", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.kanji_text)).getText().toString());
    }

    /**
     * Back opens the confirm dialog, and the given button is pressed: negative stays, positive
     * saves the session and finishes, and neutral finishes.
     */
    private void back(int button) {
        activity.onBackPressed();
        Tasks.runAll();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        Tasks.runAll();
    }

    @Test
    public void backAsksAndASavedSessionIsRestoredOnce() {
        practice();
        answer(R.id.correct_button);
        back(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        back(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.msg_session_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        open();
        // Leaves the load half done, after the session is read and before it reaches the activity.
        Tasks.background();
        // the session is read but not yet handed to the activity: the menu still waits
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_card_detail)));
        Tasks.runAll();
        assertEquals(activity.getString(R.string.msg_session_restored), ShadowToast.getTextOfLatestToast());
        // The restored session resumes after 一: done 1 of 10, with card 2 showing.
        assertEquals("Done 1 / 10", text(R.id.progress_text));
        assertEquals("# 2", text(R.id.card_index));
        back(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());

        practice();
        // The saved session is not offered again, and 一, answered correctly, is now due tomorrow,
        // so 9 cards are due.
        assertEquals("Done 0 / 9", text(R.id.progress_text));
    }

    @Test
    public void backDialogWorksAfterRotation() {
        practice();
        activity.onBackPressed();
        Tasks.runAll();
        // recreate() rebuilds the activity with the back dialog still showing; the re-shown
        // dialog's positive button must save and finish the new activity.
        controller.recreate();
        activity = controller.get();
        Tasks.runAll();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Tasks.runAll();
        assertEquals(activity.getString(R.string.msg_session_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNoEnabledCardPracticeCloses() {
        // With every card disabled there is nothing to practise, so practice shows a toast and
        // closes.
        CardDao dao = dao();
        for (Card card : dao.queryForAll()) {
            card.enabled = false;
            dao.update(card);
        }
        DatabaseHelper.releaseHelper();
        practice();
        assertEquals(activity.getString(R.string.msg_no_practice), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
