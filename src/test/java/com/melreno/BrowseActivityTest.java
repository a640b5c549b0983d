/*
 * Exercises the card browser under Robolectric against 17 cards. Every test begins from open(),
 * which builds a resumed BrowseActivity, lets its queued work finish and caches the grid. Tests
 * that reopen call stop() and then open() to see what was written to storage, and the @After
 * stop() tears down whichever controller came last. Helpers tap grid cells, pick context-menu
 * rows, answer the back dialog and run searches. The assertions then read the adapter, toasts,
 * dialogs and the stored rows that Tasks returns.
 */
package com.melreno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.melreno.db.Card;
import com.melreno.view.KanjiStrokeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseActivityTest {
    /**
     * Replaced on each open(), so the teardown always acts on the newest activity.
     */
    private ActivityController<BrowseActivity> controller;
    private BrowseActivity activity;
    private GridView grid;

    @Before
    public void start() {
        Tasks.install();
        open();
    }

    private void open() {
        // setup() carries the activity through create, start, resume and visible, so the grid has
        // laid-out children for getChildAt; the grid is read after runAll so the queued work has
        // finished.
        controller = Robolectric.buildActivity(BrowseActivity.class).setup();
        activity = controller.get();
        Tasks.runAll();
        grid = (GridView) activity.findViewById(R.id.cards_list);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    private Card item(int position) {
        return (Card) grid.getAdapter().getItem(position);
    }

    /**
     * getChildAt counts visible children while the other arguments use adapter positions, so this
     * matches only while the grid is scrolled to the top.
     */
    private void tap(int position) {
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    /**
     * The long click opens an alert list of card actions; row 0 opens the card details and row 1
     * resets the card, as the tests below rely on.
     */
    private void contextMenu(int position, int item) {
        grid.getChildAt(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Tasks.runAll();
    }

    @Test
    public void gridListsCardsInIndexOrderAndTapThenSaveTogglesThem() {
        assertEquals(17, grid.getAdapter().getCount());
        assertEquals("一", item(0).kanji);
        assertEquals("寸", item(10).kanji);
        assertEquals("乃", item(16).kanji);
        assertEquals("45. glue", ((TextView) grid.getChildAt(10).findViewById(R.id.card_desc)).getText().toString());
        // The grey layer marks a disabled card: 寸 starts disabled, one tap enables it and hides
        // the layer, and the tap on 一 disables that card.
        assertEquals(View.VISIBLE, grid.getChildAt(10).findViewById(R.id.gray_layer).getVisibility());

        tap(10);
        tap(0);
        assertEquals(View.INVISIBLE, grid.getChildAt(10).findViewById(R.id.gray_layer).getVisibility());
        // Taps change the cards in memory; the save button writes them, which the stored rows and
        // the reopen below confirm.
        activity.findViewById(R.id.save_button).performClick();
        Tasks.runAll();
        assertEquals(activity.getString(R.string.msg_changes_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(Tasks.stored('寸').enabled);
        assertFalse(Tasks.stored('一').enabled);

        stop();
        open();
        assertTrue(item(10).enabled);
        assertFalse(item(0).enabled);
    }

    /**
     * Checks the confirm text before pressing the button, so each call also proves that back asked
     * instead of closing.
     */
    private void back(int button) {
        activity.onBackPressed();
        Tasks.runAll();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirm_save_changes), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // the click reaches the listener; a save started by it waits in the background
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backWithUnsavedChangesAsks() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        stop();
        open();
        tap(10);
        // Negative keeps the browser open with the change still pending, so the next back asks
        // again; neutral then leaves without saving, as the stored 寸 shows.
        back(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        back(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertFalse(Tasks.stored('寸').enabled);

        stop();
        open();
        tap(10);
        back(DialogInterface.BUTTON_POSITIVE);
        // the browser stays until the save is done
        assertFalse(activity.isFinishing());
        Tasks.runAll();
        assertTrue(activity.isFinishing());
        assertTrue(Tasks.stored('寸').enabled);
    }

    @Test
    public void sortAndFilterApplyWithToasts() {
        // The sort names follow the order of the sort dialog's rows, and firsts holds the card
        // expected first after each sort; the keyword sort is checked on rtkKeyword, the others on
        // the kanji.
        String[] sorts = { "Card index", "Card level", "English keyword", "Frequency rank", "Enabled status" };
        String[] firsts = { "一", "一", "compare", "一", "一" };
        for (int i = 0; i < sorts.length; i++) {
            Tasks.menu(activity, R.id.menu_sort);
            Tasks.runAll();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            Tasks.runAll();
            assertEquals("Sorted by " + sorts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(firsts[i], i == 2 ? item(0).rtkKeyword : item(0).kanji);
        }
        // Expected card count for each filter row by position; the label comes from the dialog
        // itself, so only the counts are fixed here, e.g. row 0 keeps all 17 cards.
        int[] counts = { 17, 10, 1, 1, 1, 1, 1, 1, 1, 10, 1, 3, 2 };
        for (int i = 0; i < counts.length; i++) {
            Tasks.menu(activity, R.id.menu_filter);
            Tasks.runAll();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String label = shadowOf(dialog).getItems()[i].toString();
            shadowOf(dialog).clickOnItem(i);
            Tasks.runAll();
            assertEquals("Filtered to " + label + " (" + counts[i] + " cards)", ShadowToast.getTextOfLatestToast());
        }
        // The loop ends on row 12, whose toast reads JLPT N1 with 2 cards.
        assertEquals("Filtered to JLPT N1 (2 cards)", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Rebuilding from the saved bundle re-shows the open sort dialog, and its row must act on the
     * new activity.
     */
    @Test
    public void sortDialogWorksInTheActivityRecreatedFromSavedState() {
        Tasks.menu(activity, R.id.menu_sort);
        Tasks.runAll();
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        stop();
        controller = Robolectric.buildActivity(BrowseActivity.class).setup(state);
        activity = controller.get();
        grid = (GridView) activity.findViewById(R.id.cards_list);
        Tasks.runAll();
        // No runAll follows the click, so the sort and its toast happen on the click itself.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Sorted by English keyword", ShadowToast.getTextOfLatestToast());
        assertEquals("compare", item(0).rtkKeyword);
    }

    /**
     * Submits the text through the keyboard search action or the search button, then returns the
     * kanji of every card left in the adapter in grid order; an empty string means nothing
     * matched.
     */
    private String search(String text, boolean imeAction) {
        EditText input = (EditText) activity.findViewById(R.id.search_input);
        input.setText(text);
        if (imeAction) {
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        } else {
            activity.findViewById(R.id.search_button).performClick();
        }
        StringBuilder found = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            found.append(item(i).kanji);
        }
        return found.toString();
    }

    @Test
    public void searchFindsByKeywordReadingKanjiAndSkipCode() {
        assertEquals("五", search("Five", false));
        assertEquals("士", search("samurai", true));
        assertEquals("一", search("ひと", false));
        assertEquals("三", search("サン", false));
        // Typing several kanji finds each of them, returned in grid order rather than typed order.
        assertEquals("十工", search("工十", false));
        assertEquals("四", search("3-3-2", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clear_button).getVisibility());
        // A blank query leaves the previous result, 四, in place.
        assertEquals("四", search("   ", false));
        assertEquals("", search("xyz", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_text).getVisibility());
        // Clearing brings back all 17 cards and hides the clear button again.
        activity.findViewById(R.id.clear_button).performClick();
        assertEquals(17, grid.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.clear_button).getVisibility());
    }

    @Test
    public void resetCardAndResetAllResetAndMarkForSaving() {
        // Row 1 on 一 disables it and sets its due date back to 0, while 二 stays enabled.
        contextMenu(0, 1);
        assertFalse(item(0).enabled);
        assertEquals(0, item(0).dueDate);
        assertTrue(item(1).enabled);
        // Reset all is followed by a save, and the stored 二 ends up disabled at level 1, so the
        // reset was marked for saving like a tap.
        Tasks.menu(activity, R.id.menu_reset_all);
        activity.findViewById(R.id.save_button).performClick();
        Tasks.runAll();
        assertFalse(Tasks.stored('二').enabled);
        assertEquals(1, Tasks.stored('二').level);
    }

    @Test
    public void cardDetailsOpenForEveryCard() {
        // The stroke view measures to the stroke count times this dimension, truncated to an int:
        // 3 strokes at 20.5 px gives 61.
        float size = activity.getResources().getDimension(R.dimen.stroke_draw_size);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Scrolling brings card i on screen; because getChildAt counts visible children, its
            // position is converted by subtracting the first visible position.
            grid.smoothScrollToPosition(i);
            grid.setSelection(i);
            Tasks.runAll();
            contextMenu(i - grid.getFirstVisiblePosition(), 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(item(i).kanji, ((TextView) dialog.findViewById(R.id.kanji_text)).getText().toString());
            KanjiStrokeView strokes = (KanjiStrokeView) dialog.findViewById(R.id.kanji_stroke);
            assertEquals((int) (item(i).strokeCount * size), strokes.getMeasuredWidth());
            // Dismissing before the next card keeps getLatestDialog on the dialog that the next
            // pass opens.
            dialog.dismiss();
            Tasks.runAll();
        }
    }
}
