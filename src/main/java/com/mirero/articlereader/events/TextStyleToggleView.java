/*
 * A LinearLayout that flips an int position between 0 and 1 each time callOnClick runs, then
 * carries out the normal click.
 */
package com.mirero.articlereader.events;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TextStyleToggleView extends LinearLayout {

    Context mContext;
    private int position;
    private OnClickListener mOnClickListener;

    public TextStyleToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }



    public int getPosition() {
        return position;
    }

    /**
     * The position flips before the click listener runs, so getPosition inside the listener
     * already returns the new value; starting from 0, the first call gives 1.
     */
    @Override
    public boolean callOnClick() {
        if (position == 0) {
            position = 1;
        } else {
            position = 0;
        }

        return super.callOnClick();
    }


}
