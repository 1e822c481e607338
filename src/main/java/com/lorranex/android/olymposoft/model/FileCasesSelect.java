/*
 * Both fields are set once in the constructor. Only name has a getter, so the Uri is read only
 * from within this package.
 */
package com.lorranex.android.olymposoft.model;

import android.net.Uri;

/**
 * A file picked to attach to a new case, with the name shown in the list.
 */
public class FileCasesSelect {
    Uri uri;
    String name;

    public FileCasesSelect(Uri uri, String name) {
        this.uri = uri;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
