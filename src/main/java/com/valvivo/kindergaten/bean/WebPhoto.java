/*
 * Carries one photo record of two ints and two Strings between Android components via Parcelable.
 * writeToParcel writes photoid, yp, title and filepath, and readFromParcel reads them back in
 * exactly that order. The CREATOR reaches readFromParcel through the Parcel constructor, so adding
 * a field means changing both lists in step.
 */
package com.valvivo.kindergaten.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class WebPhoto implements Parcelable {
    public int    photoid;
    public int    yp;
    public String title;
    public String filepath;

    public WebPhoto() {

    }

    public WebPhoto(Parcel in) {
        readFromParcel(in);
    }

    public static final Parcelable.Creator<WebPhoto> CREATOR = new Creator<WebPhoto>() {

        @Override
        public WebPhoto createFromParcel(Parcel source) {
            return new WebPhoto(source);
        }

        @Override
        public WebPhoto[] newArray(int size) {
            return new WebPhoto[size];
        }
    };

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(photoid);
        dest.writeInt(yp);
        dest.writeString(title);
        dest.writeString(filepath);
    }

    /**
     * This read order mirrors writeToParcel; swapping the two String reads would put the filepath
     * value into title.
     */
    private void readFromParcel(Parcel in) {
        photoid = in.readInt();
        yp = in.readInt();
        title = in.readString();
        filepath = in.readString();
    }

    public int getPhotoid() {
        return photoid;
    }

    public int getYp() {
        return yp;
    }

    public String getTitle() {
        return title;
    }

    public String getFilepath() {
        return filepath;
    }

    public static Parcelable.Creator<WebPhoto> getCREATOR() {
        return CREATOR;
    }

    public void setPhotoid(int photoid) {
        this.photoid = photoid;
    }

    public void setYp(int yp) {
        this.yp = yp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }
}
