/*
 * Orders enabled cards before disabled ones, then each group by ascending rtkIndex; for example,
 * an enabled card with index 50 precedes a disabled card with index 3.
 */
package com.melreno.browser;

import com.melreno.db.Card;

public class EnabledSorter extends CardSorter {

    public EnabledSorter(String label) {
        super(label);
    }

    @Override
    public int compare(Card card1, Card card2) {
        int res = card1.enabled == card2.enabled ? 0 : card1.enabled ? -1 : 1;
        if(res == 0) {
            res = card1.rtkIndex < card2.rtkIndex ? -1 : 1;
        }
        return res;
    }

}
