/*
 * Immutable record set in the constructor. index is the DownloadManager id, which lets a caller
 * match a completed download back to its name and MIME type.
 */
package com.lorranex.android.olymposoft.model;

/**
 * A download queued in DownloadManager: its id, the file name and the MIME type to open it with.
 */
public class FileDownloadIndex {
    long index;
    String name;
    String type;

    public FileDownloadIndex(long index, String name, String type) {
        this.index = index;
        this.name = name;
        this.type = type;
    }

    public long getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
