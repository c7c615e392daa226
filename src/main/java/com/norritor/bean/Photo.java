package com.norritor.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A local photo on its way through crop, edit and upload; passed as the "image_item" extra.
 */
public class Photo implements Parcelable {

	public String	imgPath;

	public Photo() {
	}

	private Photo(Parcel in) {
		imgPath = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imgPath);
	}

	public static final Creator<Photo>	CREATOR	= new Creator<Photo>() {
		@Override
		public Photo createFromParcel(Parcel in) {
			return new Photo(in);
		}

		@Override
		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};
}
