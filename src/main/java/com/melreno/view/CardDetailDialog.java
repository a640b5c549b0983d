/*
 * Shows a read-only detail dialog for one Card. onCreateDialog inflates a layout, copies each card
 * field into its view with some formatting, and hands the view to an AlertDialog. setCard has to
 * be called before the dialog is created, because onCreateDialog reads the card's fields directly
 * without checking for null. The fragment is retained across configuration changes, and
 * onDestroyView keeps that retained dialog alive when the fragment's view is rebuilt.
 */
package com.melreno.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melreno.R;
import com.melreno.db.Card;
import com.melreno.util.TimeUtil;

import java.text.DateFormat;

@SuppressLint("SimpleDateFormat")
public class CardDetailDialog extends DialogFragment {
    /**
     * Supplied through setCard and read only when the dialog is built, so later changes to the
     * card are not shown until the dialog is recreated.
     */
    private Card card;
    /**
     * The formatter comes from TimeUtil and is used only for the due date.
     */
    private DateFormat dateFormat = TimeUtil.getDateFormat();

    
    public CardDetailDialog(){
        // retain the fragment across configuration changes
        setRetainInstance(true);
    }
    
    public void setCard(Card card){
        this.card = card;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        View view = View.inflate(getActivity(), R.layout.card_detail_dialog, null);
        
        // get elements from the view
        Button cardButton = (Button) view.findViewById(R.id.card_button);
        TextView kanji = (TextView) view.findViewById(R.id.kanji_text);
        TextView keyword = (TextView) view.findViewById(R.id.keyword_text);
        TextView meanings = (TextView) view.findViewById(R.id.meanings_text);
        TextView readingsOn = (TextView) view.findViewById(R.id.readings_on_text);
        TextView readingsKun = (TextView) view.findViewById(R.id.readings_kun_text);
        TextView strokeCount = (TextView) view.findViewById(R.id.stroke_count_text);
        TextView skipCode = (TextView) view.findViewById(R.id.skip_code_text);
        TextView dueDate = (TextView) view.findViewById(R.id.due_date_text);
        TextView frequency = (TextView) view.findViewById(R.id.frequency_text);
        TextView grade = (TextView) view.findViewById(R.id.grade_text);
        TextView jlpt = (TextView) view.findViewById(R.id.jlpt_text);
        KanjiStrokeView kanjiStroke = (KanjiStrokeView) view.findViewById(R.id.kanji_stroke);
        
        // set contents from the card
        cardButton.getBackground().setLevel(card.enabled ? card.level : 0);
        kanji.setText(card.kanji);
        // Index and keyword are joined with a dot, e.g. index 5 shows as "5. " followed by the
        // keyword.
        keyword.setText(card.rtkIndex + ". " + card.rtkKeyword);
        // The card id is passed as the kanji's code point, and the stroke view loads its stroke
        // asset from it; if that asset cannot be read, a RuntimeException is thrown from here.
        kanjiStroke.setKanji(card.id);
        // When meanings is null, the text keeps the layout's default. Otherwise each semicolon
        // gets a trailing space, e.g. "a;b" becomes "a; b".
        if(card.meanings != null)
            meanings.setText(card.meanings.replace(";", "; "));
        // Null readings show "-" instead of an empty field.
        readingsOn.setText(card.readingsOn == null ? "-" : card.readingsOn.replace(";", "; "));
        readingsKun.setText(card.readingsKun == null ? "-" : card.readingsKun.replace(";", "; "));
        // Unlike the readings, skipCode has no null fallback, so the card must carry one.
        skipCode.setText(card.skipCode.replace(";", "; "));
        dueDate.setText(dateFormat.format(card.dueDate));
        strokeCount.setText(Byte.toString(card.strokeCount));
        // Zero marks an unknown value and shows "-", e.g. grade 0 shows "-" while grade 3 shows
        // "3".
        frequency.setText(card.frequency == 0 ? "-" : Short.toString(card.frequency));
        grade.setText(card.grade == 0 ? "-" : Byte.toString(card.grade));
        jlpt.setText(card.jlpt == 0 ? "-" : Byte.toString(card.jlpt));
        
        builder.setView(view);
        builder.setInverseBackgroundForced(true);
        
        return builder.create();
    }
    
    @Override
    public void onDestroyView() {
        // keep the retained dialog from being dismissed when its view is destroyed
        if (getDialog() != null)
            getDialog().setDismissMessage(null);
        
        super.onDestroyView();
    }
}
