/*
 * Shared constants: the result strings "ok" and "error", one integer code and a one-letter string.
 */
package com.lorranex.android.olymposoft.application;

public class Const {

	public static final String SUCCESSFUL = "ok";
	public static final String ERROR = "error";
	public static final int ARTICULO_UPDATED = 23;
	public static final String UM_EXACTA_PESABLE="S";



}
