/*
 * Builds the About box: onCreateDialog returns an alert dialog titled with the about menu string
 * that shows the about_dialog layout above a single done button.
 */
package com.melreno.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.melreno.R;

/**
 * Shows the app's name, copyright and data attributions.
 */
public class AboutDialog extends DialogFragment {

    public AboutDialog(){
        // retain the fragment across configuration changes
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.menu_about);
        // A null listener still closes the dialog, because an alert dialog button dismisses it
        // after any listener runs.
        builder.setPositiveButton(R.string.button_done, null);
        builder.setView(View.inflate(context, R.layout.about_dialog, null));
        
        return builder.create();
    }
}
