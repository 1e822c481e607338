/*
 * A single callback to expand or collapse the section at a position.
 */
package com.lorranex.android.olymposoft.interfaces;

public interface InterfaceAuthMovimentAdapter {
    void toggleSectionExpanded(int position);
}
