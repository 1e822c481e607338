/*
 * A generic callback that reports an item, its position and its new checked state.
 */
package com.lorranex.android.olymposoft.listener;

public interface OnCheckedChangeListener<T> {
    void onCheckedChangeListener(T item, int position, Boolean isChecked);
}
