/*
 * Turns a tap on a TextView's right-side compound drawable into a call to onDrawableClick, which
 * subclasses supply.
 */
package com.lorranex.android.olymposoft.interfaces;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class CompoundDrawableTouchListener implements View.OnTouchListener {

    /**
     * Index into getCompoundDrawables, whose array order is left, top, right, bottom.
     */
    private static final int DRAWABLE_RIGHT = 2;
    private TextView textView;

    public CompoundDrawableTouchListener( TextView textView) {
        this.textView = textView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && textView.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
            int drawableWidth = textView.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width();

            // Tests for a hit in the right-hand strip: a 300 px wide view with a 48 px icon fires
            // for x of 252 and up.
            if (event.getX() >= (textView.getWidth() - drawableWidth)) {
                onDrawableClick();
                // The event still reaches the view because false is returned, so changing the
                // action to cancel keeps the view from also treating this release as a click.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return false;
    }

    public abstract void onDrawableClick();
}
