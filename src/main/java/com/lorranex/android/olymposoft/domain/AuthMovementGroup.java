/*
 * Value object for one header of the expandable movements list. The library keeps the title and
 * the detail rows given to super, and the seven other strings are stored as received and only read
 * back through getters. None of them is parsed or checked here, so fecha keeps whatever text it
 * was given and a null stays null.
 */
package com.lorranex.android.olymposoft.domain;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

/**
 * Header of one authorized movement in the expandable list; its items are the detail rows. foto
 * "S" shows the movement's photo by idAuthMov, "N" the person's photo by dni_per. tipoMov "I" is
 * an entry, anything else an exit.
 */
public class AuthMovementGroup extends ExpandableGroup<DetailAutmMovement> {
    private String nombre;
    private String tipoMov;
    private String fecha;
    private String dni_per;
    private String descTipoAuth;
    private String idAuthMov;
    private String foto;

    public AuthMovementGroup(String title, String nombre, String tipoMov, String fecha, String dni_per,
                             String descTipoAuth, String idAuthMov, String foto, List<DetailAutmMovement> items) {
        // The item list is what the library expands under this header, one child per
        // DetailAutmMovement.
        super(title, items);
        this.nombre = nombre;
        this.tipoMov = tipoMov;
        this.fecha = fecha;
        this.dni_per = dni_per;
        this.descTipoAuth = descTipoAuth;
        this.idAuthMov = idAuthMov;
        this.foto = foto;
    }

    public String getNombre() {
        return nombre;
    }

    public String getTipoMov() {
        return tipoMov;
    }

    public String getFecha() {
        return fecha;
    }

    public String getDni_per() {
        return dni_per;
    }

    public String getDescTipoAuth() {
        return descTipoAuth;
    }

    public String getIdAuthMov() {
        return idAuthMov;
    }

    public String getFoto() {
        return foto;
    }
}
