/*
 * Stand-in for com.ebanx.swipebtn.SwipeButton (library not served here).
 * Written from ConfirmEntryActivity, its only caller (accept/reject a gate call). It is a platform
 * SeekBar, which does all drawing and touch/key handling: when the user's own input (drag, keys,
 * accessibility; fromUser == true) brings the thumb to the end, the listener gets
 * onStateChange(true) once. Letting go short of the end slides the thumb back to the start.
 * Changing the progress from code (setProgress) is not a swipe and fires nothing.
 */
package com.ebanx.swipebtn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar here, whereas the library's SwipeButton is a layout with its own drawn button. Only
 * onStateChange(true) is ever sent, and active is cleared silently once progress returns to 0.
 */
public class SwipeButton extends SeekBar {

    private OnStateChangeListener onStateChangeListener;
    private boolean active;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public SwipeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) {
                    active = false;
                } else if (fromUser && progress >= getMax() && !active) {
                    active = true;
                    if (onStateChangeListener != null) {
                        onStateChangeListener.onStateChange(true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!active) {
                    setProgress(0);
                }
            }
        });
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.onStateChangeListener = listener;
    }
}
