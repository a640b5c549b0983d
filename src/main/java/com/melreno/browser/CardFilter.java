package com.melreno.browser;

import com.melreno.db.Card;

/**
 * Predicate for BrowserAdapter.applyFilter, tested against every unfiltered card.
 */
public abstract class CardFilter {

    public abstract String getFilterLabel();
    
    /**
     * Determines whether a card should be displayed.
     * @param card the card
     * @return true to display the card; false to omit it
     */
    public abstract boolean accept(Card card);
    
}
