/*
 * Wraps one local image path so it can travel inside an Intent or Bundle as a Parcelable.
 * writeToParcel writes only imgPath and the private constructor reads it back. Any field added
 * later must be written and read in the same order.
 */
package com.valvivo.kindergaten.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选中的照片：本地路径
 */
public class Photo implements Parcelable {
	public String imgPath;

	public Photo(String imgPath) {
		this.imgPath = imgPath;
	}

	private Photo(Parcel in) {
		imgPath = in.readString();
	}

	public static final Parcelable.Creator<Photo> CREATOR = new Creator<Photo>() {
		@Override
		public Photo createFromParcel(Parcel source) {
			return new Photo(source);
		}

		@Override
		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imgPath);
	}
}
