/*
 * Static shortcuts that build a Toast and show it immediately, either short or long, from a string
 * resource id or from literal text.
 */
package com.melreno.view;

import android.content.Context;
import android.widget.Toast;

/**
 * Simple class to help showing Toasts
 */
public class ToastHelper {
    
    /**
     * The int overloads treat the value as a string resource id, not as a number to print.
     */
    public static void showShort(Context context, int messageId){
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }
    
    public static void showShort(Context context, CharSequence message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    
    public static void showLong(Context context, int messageId){
        Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }
    
    public static void showLong(Context context, CharSequence message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
