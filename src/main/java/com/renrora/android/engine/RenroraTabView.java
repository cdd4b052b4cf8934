/*
 * Builds one tab indicator as a vertical layout with an icon above a centred title, coloured by
 * the selector resources so its look follows the tab state. Sizes are given in dp and converted to
 * pixels with the screen density.
 */
package com.renrora.android.engine;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class RenroraTabView extends LinearLayout {

    public RenroraTabView(Context c, int drawable, String title) {
        super(c);
        ImageView iv = new ImageView(c);
        TextView tv = new TextView(c);
        Resources res = getResources(); // Resource object to get Drawables
        
        iv.setImageResource(drawable);
        tv.setText(title);
        tv.setTextColor(res.getColorStateList(R.color.tab_colors_selector));
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        
        setBackgroundDrawable(res.getDrawable(R.drawable.tab_selector));

        setOrientation(LinearLayout.VERTICAL);
        
        final int HEIGHT_DP = 30;
        float scale = getResources().getDisplayMetrics().density;
        // The int casts truncate; at density 1.5 the icon is 45 px high, the padding 4 px (from
        // 4.5) and the top padding 7 px (from 7.5).
        int pixels = (int) (HEIGHT_DP*scale);
        
        iv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, pixels));
        
        int padding = (int) (3*scale);
        int topPadding = (int) (5*scale);
        this.setPadding(padding, topPadding, padding, padding);
        
        addView(iv);
        addView(tv);
    }
}
