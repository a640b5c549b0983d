/*
 * Orders cards by ascending frequency, with frequency 0 placed after every nonzero value, then by
 * rtkIndex on ties; for example, frequencies 0, 12 and 5 sort as 5, 12, 0.
 */
package com.melreno.browser;

import com.melreno.db.Card;

public class FrequencySorter extends CardSorter {

    public FrequencySorter(String label) {
        super(label);
    }

    @Override
    public int compare(Card card1, Card card2) {
        int res = card1.frequency == card2.frequency ? 0 : card1.frequency == 0 ? 1 : card2.frequency == 0 ? -1 : card1.frequency < card2.frequency ? -1 : 1;
        if(res == 0) {
            res = card1.rtkIndex < card2.rtkIndex ? -1 : 1;
        }
        return res;
    }
}
