/*
 * Generic callbacks for tapping or deleting the list item at a given position.
 */
package com.lorranex.android.olymposoft.listener;

public interface OnListInteractionListener<T> {
    void onListInteraction(T item, int position);
    void onListInteractionDelete(T item, int position);
}
