/*
 * Gson fills the five text fields from the listed keys, while locally built options use the
 * setters. id and descripcion can be set but have no getters here.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

/**
 * A menu option of the resident, from oLista of AccesosResidentes or built locally. habilitado
 * "S" means enabled. It travels in a Bundle, so it extends OlympoSoftModel.
 */
public class Home extends OlympoSoftModel {
    @SerializedName("id")
    String id;
    @SerializedName("codigo")
    String codigo;
    @SerializedName("nombre")
    String nombre;
    @SerializedName("descripcion")
    String descripcion;
    @SerializedName("habilitado")
    String habilitado;

    public void setId(String id) {
        this.id = id;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    /**
     * Returns the raw value, which is null when the key is absent; the comparison is made by
     * callers, not here.
     */
    public String getHabilitado() {
        return habilitado;
    }

    public void setHabilitado(String habilitado) {
        this.habilitado = habilitado;
    }
}
