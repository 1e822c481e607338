package com.lorranex.android.olymposoft.domain;

/**
 * Reply of ReservasId. It has the same shape as TablasResult: resultado and the rows in data.
 */
public class ReservaId<T> extends TablasResult<T> {
}
