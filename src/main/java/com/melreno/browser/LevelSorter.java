/*
 * Orders cards by descending level, highest first, then by ascending rtkIndex; for example, a
 * level 5 card precedes a level 2 card.
 */
package com.melreno.browser;

import com.melreno.db.Card;

public class LevelSorter extends CardSorter {

    public LevelSorter(String label) {
        super(label);
    }

    @Override
    public int compare(Card card1, Card card2) {
        int res = card1.level == card2.level ? 0 : card1.level < card2.level ? 1 : -1;
        if(res == 0) {
            res = card1.rtkIndex < card2.rtkIndex ? -1 : 1;
        }
        return res;
    }
}
