/*
 * Runs the card and statistic DAOs against the database DatabaseHelper builds under Robolectric,
 * which the assertions show holds 17 seeded cards. Each test takes the helper in open and gives it
 * back in close. card() loads a seeded card, sets its level, enabled flag and due date, and saves
 * it, so each test shapes the rows its queries read. The tests cover an upgrade that reloads
 * reference data but keeps progress, the practice, cram and level-count queries, and daily
 * statistics.
 */
package com.melreno.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.melreno.util.TimeUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private static final long DAY = 86400000L;
    private DatabaseHelper dh;
    private CardDao cardDao;
    private long today;

    @Before
    public void open() {
        dh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        cardDao = dh.getCardDao();
        today = TimeUtil.getToday(true);
    }

    @After
    public void close() {
        DatabaseHelper.releaseHelper();
    }

    private Card card(char kanji, int level, boolean enabled, long dueDate) {
        // The id is the kanji's char value, so only kanji in the seeded data can be used.
        Card card = cardDao.queryForId((int) kanji);
        card.level = (byte) level;
        card.enabled = enabled;
        card.dueDate = dueDate;
        cardDao.update(card);
        return card;
    }

    @Test
    public void upgradeReloadsReferenceDataAndKeepsProgress() {
        Card five = card('五', 4, false, today + 5 * DAY);
        five.hint = "my hint";
        five.rtkKeyword = "stale";
        five.meanings = null;
        cardDao.update(five);
        // Marking the database one version older and releasing the helper makes the next
        // getInstance run onUpgrade.
        dh.getWritableDatabase().setVersion(DatabaseHelper.DB_VERSION - 1);
        DatabaseHelper.releaseHelper();

        // reopening an older database runs onUpgrade
        dh = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        five = dh.getCardDao().queryForId((int) '五');
        // The reloaded reference fields replace the edits, while level, enabled, due date and hint
        // survive.
        assertEquals("five", five.rtkKeyword);
        assertEquals("five", five.meanings);
        assertEquals(4, five.level);
        assertFalse(five.enabled);
        assertEquals(today + 5 * DAY, five.dueDate);
        assertEquals("my hint", five.hint);
        assertEquals(17, dh.getCardDao().countOf());
        assertEquals(DatabaseHelper.DB_VERSION, dh.getReadableDatabase().getVersion());
    }

    @Test
    public void practiceCardsAreEnabledDueAndOrderedByLevelDueDateAndIndex() {
        card('一', 2, true, today - DAY);
        card('二', 1, true, today + DAY);    // not due
        card('三', 1, true, today);
        card('四', 1, true, today - DAY);
        card('工', 1, false, 0);             // disabled
        List<Card> cards = cardDao.getPracticeCards(today, 20);
        assertEquals(9, cards.size());
        assertEquals('五', cards.get(0).kanji.charAt(0)); // level 1, due 0, lowest index
        // Six level 1 cards due at 0 come first in index order, ending with 十; then 四, due
        // yesterday, comes before 三, due today; the level 2 card 一 comes last though it is due
        // earliest.
        assertEquals('十', cards.get(5).kanji.charAt(0));
        assertEquals('四', cards.get(6).kanji.charAt(0));
        assertEquals('三', cards.get(7).kanji.charAt(0));
        assertEquals('一', cards.get(8).kanji.charAt(0));
        assertEquals(3, cardDao.getPracticeCards(today, 3).size());
        assertEquals(9, cardDao.getDueCount(today));
        // A day later 二 is due too, so the count rises by one.
        assertEquals(10, cardDao.getDueCount(today + DAY));
    }

    @Test
    public void cramCardsAreEnabledOnlyLimitedAndLevelOneFirst() {
        for (char c : "一二三四五六七八".toCharArray()) card(c, 5, true, today + 30 * DAY);
        card('九', 1, true, today + 60 * DAY);
        card('十', 1, false, 0);
        List<Card> cards = cardDao.getCramCards(20);
        // Due dates play no part: the eight level 5 cards and 九 all come back, and only the
        // disabled 十 is left out.
        assertEquals(9, cards.size());
        for (Card card : cards) {
            assertTrue(card.enabled);
        }
        // a level 1 card always falls in the first bucket, ahead of any higher level
        assertEquals("九", cards.get(0).kanji);
        assertEquals(4, cardDao.getCramCards(4).size());
    }

    @Test
    public void levelCountsCountEnabledCardsPerLevel() {
        card('一', 3, true, 0);
        card('二', 3, true, 0);
        card('三', 5, true, 0);
        card('乙', 5, false, 0);
        SparseArray<Long> counts = cardDao.getLevelCounts();
        assertEquals(Long.valueOf(7), counts.get(1));
        assertEquals(Long.valueOf(2), counts.get(3));
        assertEquals(Long.valueOf(1), counts.get(5));
        // A level with no enabled cards has no key at all rather than a zero count; the disabled 乙
        // adds nothing to level 5.
        assertNull(counts.get(2));
    }

    @Test
    public void progressOverwritesTodayAndFillsMissingDays() throws Exception {
        StatisticDao dao = dh.getStatisticDao();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(today);
        calendar.add(Calendar.DATE, -3);
        long threeDaysAgo = calendar.getTimeInMillis();

        SparseArray<Long> counts = new SparseArray<Long>();
        counts.put(1, 4L);
        dao.updateProgress(threeDaysAgo, counts);
        // The same counts object goes in again, now holding 6 at level 2 as well.
        counts.put(2, 6L);
        dao.updateProgress(today, counts);
        List<Statistic> rows = dao.queryBuilder().orderBy("date", true).query();
        // Three days ago and today leave two gap days between them, so there are four rows.
        assertEquals(4, rows.size());
        assertEquals(threeDaysAgo, rows.get(0).date);
        assertEquals(0, rows.get(0).cardCount2);
        assertEquals(today, rows.get(3).date);
        // The gap days take the counts of the later call: 6 at level 2, where the first row holds
        // 0.
        for (int i = 1; i < 4; i++) {
            assertEquals(1, TimeUtil.getDaysDiff(rows.get(i).date, rows.get(i - 1).date));
            assertEquals(6, rows.get(i).cardCount2);
        }

        counts.put(5, 2L);
        dao.updateProgress(today, counts);
        assertEquals(4, dao.countOf());
        // A second call for today overwrites its row, looked up by date as id, rather than adding
        // one.
        assertEquals(2, dao.queryForId(today).cardCount5);
    }
}
