/*
 * Stand-in for com.ebanx.swipebtn.OnStateChangeListener (library not served here).
 * Written from ConfirmEntryActivity, its only caller: told once the resident swipes a SwipeButton
 * to the end.
 */
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
