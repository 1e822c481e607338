/*
 * Callbacks that report finished id lists, a finished file, a file's path, type and Uri, and
 * clearing list checks.
 */
package com.lorranex.android.olymposoft.interfaces;

import android.net.Uri;

import com.lorranex.android.olymposoft.model.files;

import java.util.ArrayList;

public interface InterfaceDownloadFileCommunique {
    void fin(ArrayList<Long> identificadores);
    void downloadFileFinish(files file);
    void dataFile(String pathFull, String type, Uri pathFileUri);
    void setcheckedFalseListFile();
}
