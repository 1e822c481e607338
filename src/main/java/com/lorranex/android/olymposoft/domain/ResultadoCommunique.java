/*
 * Gson fills resultado, data and files from one reply; without a files key the list stays null,
 * not empty.
 */
package com.lorranex.android.olymposoft.domain;

import com.google.gson.annotations.SerializedName;
import com.lorranex.android.olymposoft.model.files;

import java.util.List;

/**
 * Reply of a communique: the TablasResult shape plus the documents attached to it.
 */
public class ResultadoCommunique<T> extends TablasResult<T> {
    @SerializedName("files")
    public List<files> files;
}
