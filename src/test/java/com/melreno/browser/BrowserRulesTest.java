/*
 * Tests the card browser's rules on cards built in memory by card(). It covers which fields
 * SearchFilter searches for a query of Latin letters, kana, kanji or digits, the order each sorter
 * gives and how it breaks ties, and exact grade and JLPT matching. It also covers how
 * BrowserAdapter keeps its full and filtered lists apart and marks reset cards dirty.
 */
package com.melreno.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melreno.db.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest {

    private static Card card(int index, String kanji, String keyword, int level, boolean enabled, int frequency) {
        Card card = new Card();
        card.id = index;
        card.rtkIndex = (short) index;
        card.kanji = kanji;
        card.rtkKeyword = keyword;
        card.level = (byte) level;
        card.enabled = enabled;
        card.frequency = (short) frequency;
        // Index 12 gives "4-12-1", so the query "12-1" finds the day card but not tree, whose code
        // is "4-195-1".
        card.skipCode = "4-" + index + "-1";
        return card;
    }

    private static String order(List<Card> cards) {
        StringBuilder s = new StringBuilder();
        for (Card card : cards) s.append(card.kanji);
        return s.toString();
    }

    private static String sorted(CardSorter sorter, Card... cards) {
        List<Card> list = new ArrayList<Card>(Arrays.asList(cards));
        Collections.sort(list, sorter);
        return order(list);
    }

    @Test
    public void searchChoosesFieldsByCharacterClass() {
        Card day = card(12, "日", "Day", 1, true, 1);
        day.meanings = "sun;Japan";
        day.readingsOn = "ニチ;ジツ";
        day.readingsKun = "ひ;か";
        Card tree = card(195, "木", "tree", 1, true, 1);

        // Surrounding spaces and case do not stop a match on the keyword.
        assertTrue(new SearchFilter(" DAY ").accept(day));
        assertTrue(new SearchFilter("japan").accept(day));
        // A romaji query is not matched against the katakana on readings.
        assertFalse(new SearchFilter("nichi").accept(day));
        assertTrue(new SearchFilter("ひ").accept(day));
        assertFalse(new SearchFilter("ひ").accept(tree));
        assertFalse(new SearchFilter("ニ").accept(tree));
        assertTrue(new SearchFilter("ニチ").accept(day));
        // on readings are katakana: a hiragana query does not look there
        assertFalse(new SearchFilter("にち").accept(day));
        // a query with kanji looks for the card's kanji only, so "tree" no longer matches
        assertTrue(new SearchFilter("tree木").accept(tree));
        assertFalse(new SearchFilter("tree日").accept(tree));
        // Across these three cases, a card matches when its kanji is one of the query's kanji.
        assertTrue(new SearchFilter("木日").accept(day));
        // digits search SKIP codes as well as keywords and meanings
        assertTrue(new SearchFilter("12-1").accept(day));
        assertFalse(new SearchFilter("12-1").accept(tree));
    }

    @Test
    public void sortersOrderAndBreakTies() {
        Card a = card(1, "a", "beta", 2, true, 0);
        Card b = card(2, "b", "Alpha", 4, false, 50);
        Card c = card(3, "c", "gamma", 2, true, 10);
        Card d = card(4, "d", "delta", 4, true, 10);
        assertEquals("abcd", sorted(new IndexSorter(""), d, c, b, a));
        // Higher level first: b and d at 4, then a and c at 2, with each tie in index order.
        assertEquals("bdac", sorted(new LevelSorter(""), c, a, d, b));
        assertEquals("badc", sorted(new KeywordSorter(""), d, c, b, a));
        // c and d, both at 10, lead in index order; b at 50 follows, and a, with frequency 0,
        // comes last.
        assertEquals("cdba", sorted(new FrequencySorter(""), a, b, d, c));
        // The enabled cards a, c and d in index order, then the disabled b.
        assertEquals("acdb", sorted(new EnabledSorter(""), d, b, c, a));
    }

    @Test
    public void filtersMatchGradesAndJlptExactly() {
        Card card = card(1, "a", "a", 1, true, 0);
        // The array form accepts any listed grade; the single-grade form below matches one value
        // only.
        GradeFilter jinmeiyo = new GradeFilter("Jinmeiyō", new int[] { 9, 10 });
        card.grade = 10;
        assertTrue(jinmeiyo.accept(card));
        card.grade = 9;
        assertTrue(jinmeiyo.accept(card));
        card.grade = 8;
        assertFalse(jinmeiyo.accept(card));
        assertTrue(new GradeFilter("S", 8).accept(card));
        card.jlpt = 2;
        // The card's jlpt of 2 matches the value 2 and not 1, whatever the label says.
        assertTrue(new JlptFilter("N3 & N2", 2).accept(card));
        assertFalse(new JlptFilter("N1", 1).accept(card));
    }

    @Test
    public void adapterFiltersSortsAndMarksDirtyCards() {
        BrowserAdapter adapter = new BrowserAdapter();
        Card a = card(1, "a", "a", 1, true, 0);
        Card b = card(2, "b", "b", 3, true, 0);
        Card c = card(3, "c", "c", 1, false, 0);
        adapter.setCards(Arrays.asList(a, b, c));

        adapter.applyFilter(new CardFilter() {
            public String getFilterLabel() { return "enabled"; }
            public boolean accept(Card card) { return card.enabled; }
        });
        assertEquals(2, adapter.getCount());
        // sorting a filtered list leaves the full list's order alone
        adapter.sortCards(new LevelSorter(""));
        // b, at level 3, heads the filtered list once it is sorted by level.
        assertEquals(b, adapter.getItem(0));
        adapter.resetCard(0);
        // Resetting sends the card back to level 1 and disables it.
        assertEquals(1, b.level);
        assertFalse(b.enabled);
        adapter.removeFilter();
        assertEquals(3, adapter.getCount());
        // The full list keeps the order setCards gave.
        assertEquals(a, adapter.getItem(0));

        // cards already reset are not marked again
        adapter.resetAllCards();
        // b is dirty from resetCard(0) and a from this reset; c was already at level 1 and
        // disabled.
        assertEquals(2, adapter.getDirtyCount());
        assertTrue(adapter.getDirtyCards().contains(a));
        assertFalse(adapter.getDirtyCards().contains(c));
        adapter.clearDirtyMarks();
        assertEquals(0, adapter.getDirtyCount());
    }
}
