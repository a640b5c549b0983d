/*
 * Stand-in for the ad SDK's banner view, which no registry serves. It is a plain View that a
 * layout can inflate; it loads and shows no ads.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
