/*
 * Accepts only cards whose jlpt value equals the one given at construction, and carries a label
 * for display.
 */
package com.melreno.browser;

import com.melreno.db.Card;

public class JlptFilter extends CardFilter {

    private String label;
    private int jlpt;
    
    public JlptFilter(String label, int jlpt) {
        this.label = label;
        this.jlpt = jlpt;
    }
    
    @Override
    public String getFilterLabel() {
        return label;
    }

    @Override
    public boolean accept(Card card) {
        return jlpt == card.jlpt;
    }

}
