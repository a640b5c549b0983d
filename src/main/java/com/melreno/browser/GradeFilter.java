/*
 * Accepts cards whose grade equals any of the grades given at construction, either one grade or an
 * array; the label is only returned for display.
 */
package com.melreno.browser;

import com.melreno.db.Card;

public class GradeFilter extends CardFilter {
    
    private String label;
    private int[] grades;

    public GradeFilter(String label, int grade) {
        this.label = label;
        // Wraps the single grade in a one-element array so that accept uses the same loop for both
        // constructors.
        this.grades = new int[] { grade };
    }
    public GradeFilter(String label, int[] grades) {
        this.label = label;
        this.grades = grades;
    }

    @Override
    public String getFilterLabel() {
        return label;
    }

    @Override
    public boolean accept(Card card) {
        for(int i = 0; i < grades.length; ++i)
            if(grades[i] == card.grade)
                return true;
        return false;
    }
}
