/*
 * Holds one authorised-movement record as parsed by Gson, with a getter and setter for every field
 * plus a client-side init flag. JSON key matching is case-sensitive, and the keys here are mixed:
 * some fields bind upper-case keys and others lower-case ones, so each annotation must match the
 * server's exact spelling.
 */
package com.lorranex.android.olymposoft.model;

import com.google.gson.annotations.SerializedName;

public class AuthMoviment {


    @SerializedName("AUTM_ID")
    String AUTM_ID;
    @SerializedName("pp_codigo")
    String PP_CODIGO;
    @SerializedName("autm_tipo")
    String AUTM_TIPO;
    @SerializedName("pu_codigo")
    String PU_CODIGO;
    /**
     * Bound to an upper-case key, so a response that spells it "pu_barrera" leaves this field
     * null.
     */
    @SerializedName("PU_BARRERA")
    String PU_BARRERA;
    /**
     * Bound to "TAU_CODIGO", while tau_codigo below reads the lower-case key; they are separate
     * fields with separate getters, so keep both when changing the mapping.
     */
    @SerializedName("TAU_CODIGO")
    String TAU_CODIGO;
    /**
     * fechaHasta, ingreso, egreso and ACC_CODIGO have no SerializedName, so under Gson's default
     * naming they fill only from a key spelled exactly like the field; otherwise they stay null
     * until a setter runs.
     */
    private  String fechaHasta;
    private  String ingreso;
    private  String egreso;
    @SerializedName("pp_nombre")
    String pp_nombre;
    @SerializedName("res_dni")
    String res_dni;
    @SerializedName("res_nombre")
    String res_nombre;
    @SerializedName("pu_descri")
    String pu_descri;
    /**
     * The JSON "fecha" key lands here, so getFechaDesde returns that raw value unconverted.
     */
    @SerializedName("fecha")
    String fechaDesde;
    @SerializedName("tau_descri")
    String tau_descri;
    @SerializedName("tau_codigo")
    String tau_codigo;
    private  String ACC_CODIGO;
    @SerializedName("foto")
    String foto;

    /**
     * Client-side flag, false on a newly built object; it has no annotation and is not transient,
     * so Gson also writes it under the key init.
     */
    private boolean init = false;

    public String getAUTM_ID() {
        return AUTM_ID;
    }

    public void setAUTM_ID(String AUTM_ID) {
        this.AUTM_ID = AUTM_ID;
    }

    public boolean isInit() { return init; }

    public void setInit(boolean init) { this.init = init; }

    public String getPP_CODIGO() {
        return PP_CODIGO;
    }

    public void setPP_CODIGO(String PP_CODIGO) {
        this.PP_CODIGO = PP_CODIGO;
    }

    public String getAUTM_TIPO() {
        return AUTM_TIPO;
    }

    public void setAUTM_TIPO(String AUTM_TIPO) {
        this.AUTM_TIPO = AUTM_TIPO;
    }

    public String getPU_CODIGO() {
        return PU_CODIGO;
    }

    public void setPU_CODIGO(String PU_CODIGO) {
        this.PU_CODIGO = PU_CODIGO;
    }

    public String getPU_BARRERA() {
        return PU_BARRERA;
    }

    public void setPU_BARRERA(String PU_BARRERA) {
        this.PU_BARRERA = PU_BARRERA;
    }

    public String getTAU_CODIGO() {
        return TAU_CODIGO;
    }

    public void setTAU_CODIGO(String TAU_CODIGO) {
        this.TAU_CODIGO = TAU_CODIGO;
    }

    public String getFechaHasta() {
        return fechaHasta;
    }

    public void setFechaHasta(String fechaHasta) {
        this.fechaHasta = fechaHasta;
    }

    public String getIngreso() {
        return ingreso;
    }

    public void setIngreso(String ingreso) {
        this.ingreso = ingreso;
    }

    public String getEgreso() {
        return egreso;
    }

    public void setEgreso(String egreso) {
        this.egreso = egreso;
    }

    public String getPp_nombre() {
        return pp_nombre;
    }

    public void setPp_nombre(String pp_nombre) {
        this.pp_nombre = pp_nombre;
    }

    public String getRes_dni() {
        return res_dni;
    }

    public void setRes_dni(String res_dni) {
        this.res_dni = res_dni;
    }

    public String getRes_nombre() {
        return res_nombre;
    }

    public void setRes_nombre(String res_nombre) {
        this.res_nombre = res_nombre;
    }

    public String getPu_descri() {
        return pu_descri;
    }

    public void setPu_descri(String pu_descri) {
        this.pu_descri = pu_descri;
    }

    public String getFechaDesde() {
        return fechaDesde;
    }

    public void setFechaDesde(String fechaDesde) {
        this.fechaDesde = fechaDesde;
    }

    public String getTau_descri() {
        return tau_descri;
    }

    public void setTau_descri(String tau_descri) {
        this.tau_descri = tau_descri;
    }

    /**
     * Returns the lower-case "tau_codigo" value, which is not the value getTAU_CODIGO returns.
     */
    public String getTau_codigo() {
        return tau_codigo;
    }

    public void setTau_codigo(String tau_codigo) {
        this.tau_codigo = tau_codigo;
    }

    public String getACC_CODIGO() {
        return ACC_CODIGO;
    }

    public void setACC_CODIGO(String ACC_CODIGO) {
        this.ACC_CODIGO = ACC_CODIGO;
    }

    public String getFoto() {
        return foto;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }
}
