/*
 * Matches cards against a search string and chooses which card fields to search from the kinds of
 * characters the string contains. The constructor trims and lowercases the text and sets one flag
 * per character kind. accept then checks each flagged field for a substring match.
 */
package com.melreno.browser;

import android.annotation.SuppressLint;

import com.melreno.db.Card;

@SuppressLint("DefaultLocale")
public class SearchFilter extends CardFilter {
    public static final String TAG = SearchFilter.class.getSimpleName();

    private boolean searchLatin;
    private boolean searchKun;
    private boolean searchOn;
    private boolean searchKanji;
    private boolean searchSkip;
    private String searchText;
    
    public SearchFilter(String searchString) {
        searchText = searchString.trim().toLowerCase();
        // Filter to apply depends on what types of characters are present in search string
        for(char c : searchText.toCharArray()){
            Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
            if(ub == Character.UnicodeBlock.HIRAGANA)
                searchKun = true;
            if(ub == Character.UnicodeBlock.KATAKANA)
                searchOn = true;
            if(ub == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS)
                searchOn = true;
            if(ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
                searchKanji = true;
            if(Character.isDigit(c))
                searchSkip = true;
        }
        // Latin fields are searched only when no hiragana, katakana or kanji is present; digits do
        // not turn this off.
        searchLatin = !(searchKun || searchOn || searchKanji);
    }

    @Override
    public String getFilterLabel() {
        return "Search for \"" + searchText + "\"";
    }

    @Override
    public boolean accept(Card card) {
        // For kanji the test is reversed: a card matches if its kanji occurs anywhere in the
        // search text, so a string of several kanji matches each of them. Readings and SKIP codes
        // are compared as stored against the lowercased text.
        return (searchLatin && card.rtkKeyword.toLowerCase().contains(searchText))
            || (searchLatin && card.meanings != null && card.meanings.toLowerCase().contains(searchText))
            || (searchKanji && searchText.contains(card.kanji))
            || (searchKun && card.readingsKun != null && card.readingsKun.contains(searchText))
            || (searchOn && card.readingsOn != null && card.readingsOn.contains(searchText))
            || (searchSkip && card.skipCode != null && card.skipCode.contains(searchText));
    }
}
