/*
 * Holds five strings of one movement detail and flattens them to a Parcel and back. writeToParcel
 * and the Parcel constructor must use the same field order, because a Parcel is read strictly in
 * sequence; swapping two lines in only one of them would swap the values on the other side without
 * any error.
 */
package com.lorranex.android.olymposoft.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Detail row of an AuthMovementGroup. It is Parcelable because ExpandableGroup items must be. A
 * null nomAutorizo makes the adapter use the reduced layout.
 */
public class DetailAutmMovement implements Parcelable {
    private String dniPerIngre;
    private String nomPuesto;
    private String numPuesto;
    private String nomVisit;
    private String nomAutorizo;

    public DetailAutmMovement(String dniPerIngre, String nomPuesto, String numPuesto, String nomVisit, String nomAutorizo) {
        this.dniPerIngre = dniPerIngre;
        this.nomPuesto = nomPuesto;
        this.numPuesto = numPuesto;
        this.nomVisit = nomVisit;
        this.nomAutorizo = nomAutorizo;
    }

    /**
     * readString gives back null for a null written by writeString, so a null nomAutorizo still
     * selects the reduced layout after parceling.
     */
    protected DetailAutmMovement(Parcel in) {
        dniPerIngre = in.readString();
        nomPuesto = in.readString();
        numPuesto = in.readString();
        nomVisit = in.readString();
        nomAutorizo = in.readString();
    }

    /**
     * The platform finds this static CREATOR field by name to rebuild single instances and arrays.
     */
    public static final Creator<DetailAutmMovement> CREATOR = new Creator<DetailAutmMovement>() {
        @Override
        public DetailAutmMovement createFromParcel(Parcel in) {
            return new DetailAutmMovement(in);
        }

        @Override
        public DetailAutmMovement[] newArray(int size) {
            return new DetailAutmMovement[size];
        }
    };

    public String getDniPerIngre() {
        return dniPerIngre;
    }

    public String getNomPuesto() {
        return nomPuesto;
    }

    public String getNumPuesto() {
        return numPuesto;
    }

    public String getNomVisit() {
        return nomVisit;
    }

    public String getNomAutorizo() {
        return nomAutorizo;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dniPerIngre);
        dest.writeString(nomPuesto);
        dest.writeString(numPuesto);
        dest.writeString(nomVisit);
        dest.writeString(nomAutorizo);
    }
}
