/*
 * Supplies card rows to an Android list and edits cards in response to row clicks and reset calls.
 * allCards holds every card passed to setCards, while cards is the working list that is shown. The
 * working list is the same object as allCards until applyFilter swaps in a filtered copy, and
 * removeFilter points it back. Edits change the shared Card objects in place and record them in
 * dirtyMarks. A caller reads that set with getDirtyCards, persists it, and empties it with
 * clearDirtyMarks.
 */
package com.melreno.browser;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melreno.R;
import com.melreno.db.Card;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BrowserAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, Serializable {
    private static final long serialVersionUID = -817104947474935391L;
    public static final String TAG = BrowserAdapter.class.getSimpleName();
    
    private ArrayList<Card> allCards = new ArrayList<Card>();
    /**
     * Positions passed to getView, getItem, getItemId, resetCard and onItemClick index this list,
     * not allCards.
     */
    private ArrayList<Card> cards = allCards; // current working list of cards
    /**
     * Cards changed since the last clearDirtyMarks; adding the same card again keeps a single
     * entry.
     */
    private HashSet<Card> dirtyMarks = new HashSet<Card>();
    
    
    public BrowserAdapter(){
        super();
    }
    
    
    public void setCards(List<Card> cards) {
        // Repopulate the existing list in place so the unfiltered list keeps its identity
        allCards.clear();
        allCards.addAll(cards);
        // Drops any active filter, so the list shows every card again.
        this.cards = allCards;
        notifyDataSetChanged();
    }
    
    public int getDirtyCount() {
        // A card toggled twice counts once here, even though its enabled flag is back to its
        // earlier value.
        return dirtyMarks == null ? 0 : dirtyMarks.size();
    }
    
    public Set<Card> getDirtyCards(){
        return Collections.unmodifiableSet(dirtyMarks);
    }
    
    public void clearDirtyMarks() {
        if(dirtyMarks != null) {
            dirtyMarks.clear();
            notifyDataSetChanged();
        }
    }
    
    public void sortCards(CardSorter comparator) {
        if(cards != null) {
            // With no filter active this reorders allCards itself. While filtered, only the copy
            // is sorted, so removeFilter later shows allCards in its previous order.
            Collections.sort(cards, comparator);
            notifyDataSetChanged();
        }
    }
    
    public void applyFilter(CardFilter filter) {
        if(cards != null) {
            // Filters from allCards rather than from the current list, so each new filter replaces
            // the last instead of narrowing it further.
            cards = new ArrayList<Card>();
            // Build a new list so the unfiltered "allCards" list stays intact
            for(Card card : allCards) {
                if(filter.accept(card))
                    cards.add(card);
            }
            notifyDataSetChanged();
        }
    }
    
    public void removeFilter() {
        if(cards != null) {
            cards = allCards;
            notifyDataSetChanged();
        }
    }
    
    public void resetCard(int position) {
        if(cards != null) {
            Card card = cards.get(position);
            card.level = 1;
            card.enabled = false;
            card.dueDate = 0;
            // The card is marked dirty even if it was already in the reset state.
            dirtyMarks.add(card);
            notifyDataSetChanged();
        }
    }
    
    public void resetAllCards() {
        if(cards != null) {
            for(Card card : cards){
                // Cards already at level 1, disabled, with dueDate 0 are skipped, so they are not
                // marked dirty and written again.
                if(card.level == 1 && !card.enabled && card.dueDate == 0)
                    continue;
                card.level = 1;
                card.enabled = false;
                card.dueDate = 0;
                dirtyMarks.add(card);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return cards == null ? 0 : cards.size();
    }
    
    @Override
    public Object getItem(int position) {
        return cards == null ? null : cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return cards == null ? 0 : cards.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(cards != null) {
            // Reuses a recycled row view when one is given; otherwise a new row is inflated.
            if(convertView == null)
                convertView = View.inflate(parent.getContext(), R.layout.card_browser_item, null);
            
            Card card = cards.get(position);
            CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.card_checkbox);
            checkbox.setChecked(card.enabled);
            // The checkbox background shows the card's level only while the card is enabled;
            // disabled cards get level 0 and are covered by the gray layer.
            checkbox.getBackground().setLevel(card.enabled ? card.level : 0);
            convertView.findViewById(R.id.gray_layer).setVisibility(card.enabled ? View.INVISIBLE : View.VISIBLE);
            ((TextView)convertView.findViewById(R.id.card_desc)).setText(card.rtkIndex + ". " + card.rtkKeyword);
            ((TextView)convertView.findViewById(R.id.card_kanji)).setText(card.kanji);
            
            return convertView;
            
        } else {
            return null;
        }
    }
    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Refreshes only the clicked row's views instead of calling notifyDataSetChanged. The card
        // joins the dirty set on every click.
        Card card = cards.get(position);
        card.enabled = !card.enabled;
        dirtyMarks.add(card);
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.card_checkbox);
        checkbox.setChecked(card.enabled);
        checkbox.getBackground().setLevel(card.enabled ? card.level : 0);
        view.findViewById(R.id.gray_layer).setVisibility(card.enabled ? View.INVISIBLE : View.VISIBLE);
    }
    
}
