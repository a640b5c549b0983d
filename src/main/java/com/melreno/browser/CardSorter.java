/*
 * Base for the comparators passed to BrowserAdapter.sortCards; each one carries a display label
 * returned by getSorterLabel.
 */
package com.melreno.browser;

import com.melreno.db.Card;

import java.util.Comparator;

public abstract class CardSorter implements Comparator<Card> {

    protected String label;
    
    public CardSorter(String label) {
        this.label = label;
    }

    public String getSorterLabel() {
        return label;
    }
    
}
