/*
 * Orders cards alphabetically by rtkKeyword, ignoring case.
 */
package com.melreno.browser;

import com.melreno.db.Card;

public class KeywordSorter extends CardSorter {

    public KeywordSorter(String label) {
        super(label);
    }

    @Override
    public int compare(Card card1, Card card2) {
        return card1.rtkKeyword.compareToIgnoreCase(card2.rtkKeyword);
    }
    
}
