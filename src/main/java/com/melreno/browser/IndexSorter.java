/*
 * Orders cards by ascending rtkIndex and returns 0 only when the two indexes are equal.
 */
package com.melreno.browser;

import com.melreno.db.Card;

public class IndexSorter extends CardSorter {

    
    public IndexSorter(String label) {
        super(label);
    }

    @Override
    public int compare(Card card1, Card card2) {
        return card1.rtkIndex == card2.rtkIndex ? 0 : card1.rtkIndex < card2.rtkIndex ? -1 : 1; 
    }
    
}
