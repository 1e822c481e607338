/*
 * Gson fills the inherited estado, log and retorno plus oLista from one reply; a missing oLista
 * leaves the list null.
 */
package com.lorranex.android.olymposoft.domain;

import com.google.gson.annotations.SerializedName;
import com.lorranex.android.olymposoft.model.Home;

import java.util.List;

/**
 * Reply of AccesosResidentes: a Resultado plus the menu options of the resident.
 */
public class ResultadoHome extends Resultado {
    @SerializedName("oLista")
    public List<Home> oLista;
}
