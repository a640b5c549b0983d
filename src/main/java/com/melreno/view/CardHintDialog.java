/*
 * Lets the user edit a card's hint text. onCreateDialog loads the current hint into an EditText
 * and puts the cursor at the end. Both the Done button (onClick) and the keyboard's done action
 * (onEditorAction) copy the text back into card.hint. The card is changed in memory only and
 * nothing here saves it, so setCard must run before the dialog is created.
 */
package com.melreno.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melreno.R;
import com.melreno.db.Card;

public class CardHintDialog extends DialogFragment 
implements DialogInterface.OnClickListener, TextView.OnEditorActionListener {
    /**
     * The card whose hint is edited; it has to be set before onCreateDialog reads its hint.
     */
    private Card card;
    /**
     * Kept as a field so both listeners can read the typed text after the dialog has been built.
     */
    private EditText hint;
    
    public CardHintDialog(){
        // retain the fragment across configuration changes
        setRetainInstance(true);
    }
    
    public void setCard(Card card){
        this.card = card;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        builder.setTitle(R.string.title_card_hint);
        // This fragment is the click listener, so the button is handled in onClick.
        builder.setPositiveButton(R.string.button_done, this);
        
        // get elements from the view
        View view = View.inflate(context, R.layout.card_hint_dialog, null);
        hint = (EditText)view.findViewById(R.id.hint_text);
        
        // Single-line text input that capitalizes the first letter of each sentence.
        hint.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        hint.setText(card.hint);
        hint.setOnEditorActionListener(this);
        
        // put the cursor (selection) at the end of the field
        hint.setSelection(hint.getText().length());
        
        builder.setView(view);
        
        return builder.create();
    }
    
    // implements DialogInterface.OnClickListener method
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button stores the text; any other way of closing leaves card.hint
        // unchanged.
        if(which == Dialog.BUTTON_POSITIVE){
            card.hint = hint.getText().toString();
        }
    }

    // implements TextView.OnEditorActionListener method
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;
        
        // The done key saves the hint immediately. Returning true stops the default handling of
        // that action, and the dialog is not dismissed here.
        if(actionId == EditorInfo.IME_ACTION_DONE){
            card.hint = hint.getText().toString();
            consumed = true;
        }
        
        // False for other actions lets the default editor handling proceed.
        return consumed;
    }
}
