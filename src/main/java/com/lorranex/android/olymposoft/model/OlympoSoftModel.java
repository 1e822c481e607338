/*
 * Serializable base type whose subclasses inherit Java serialization.
 */
package com.lorranex.android.olymposoft.model;

import java.io.Serializable;

public class OlympoSoftModel implements Serializable {

    public OlympoSoftModel() {
    }
}
