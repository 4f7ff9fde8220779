/*
 * Describes one action an album page offers, and travels between screens as a Parcelable.
 * writeToParcel and the private constructor move the four fields in one fixed order: method,
 * title, api, module. The no-argument constructor leaves the strings null and module 0, for the
 * setters to fill.
 */
package com.valvivo.kindergaten.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 相册页的事件：method 为 show、add、update 或 del，api 为它的接口地址；module 2 表示下一级仍是相册
 */
public class PhotoEvents implements Parcelable {
	private String method;
	private String title;
	private String api;
	private int module;

	public PhotoEvents() {
	}

	/**
	 * Reads in the exact order that writeToParcel writes. Any mismatch would shift strings into
	 * the wrong fields or misread module.
	 */
	private PhotoEvents(Parcel in) {
		method = in.readString();
		title = in.readString();
		api = in.readString();
		module = in.readInt();
	}

	public static final Parcelable.Creator<PhotoEvents> CREATOR = new Creator<PhotoEvents>() {
		@Override
		public PhotoEvents createFromParcel(Parcel source) {
			return new PhotoEvents(source);
		}

		@Override
		public PhotoEvents[] newArray(int size) {
			return new PhotoEvents[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(method);
		dest.writeString(title);
		dest.writeString(api);
		dest.writeInt(module);
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getApi() {
		return api;
	}

	public void setApi(String api) {
		this.api = api;
	}

	public int getModule() {
		return module;
	}

	public void setModule(int module) {
		this.module = module;
	}
}
