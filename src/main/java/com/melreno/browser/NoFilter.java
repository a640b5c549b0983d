/*
 * Accepts every card and only supplies a display label; applying it still makes the working list a
 * copy of all cards.
 */
package com.melreno.browser;

import com.melreno.db.Card;

/**
 * Dummy filter that allows all cards
 *
 */
public class NoFilter extends CardFilter {
    private String label;
    
    public NoFilter(String label) {
        this.label = label;
    }
    
    @Override
    public String getFilterLabel() {
        return label;
    }

    @Override
    public boolean accept(Card card) {
        return true;
    }

}
