package com.norlalor.mobilelibrary.services;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A resource that can be uploaded.
 */
public class Resource implements Parcelable, Serializable {

	private static final long serialVersionUID = 20140514L;

	public static final Parcelable.Creator<Resource> CREATOR	= new Parcelable.Creator<Resource>() {
		public Resource createFromParcel(Parcel in) {
			return new Resource(in);
		}

		public Resource[] newArray(int size) {
			return new Resource[size];
		}
	};

	private final boolean mDelete;
	private final String mFieldName;
	private final String mMimeType;
	private String mFileName;
	private String mUri;


	/**
	 * Create a resource
	 *
	 * @param fieldName The post name
	 * @param mimeType The MIME type of the resource.
	 * @param uri a Uri to the resource.
	 */
	public Resource(String fieldName, String mimeType, Uri uri) {
		this(fieldName, mimeType, null, uri);
	}

	/**
	 * Create a resource
	 * @param fieldName The post name
	 * @param mimeType The MIME type of the resource.
	 * @param filename The filename of the resource
	 * @param uri a Uri to the resource.
	 */
	public Resource(String fieldName, String mimeType, String filename, Uri uri) {
		this(fieldName, mimeType, filename, uri, true);
	}

	/**
	 * Create a resource
	 * @param fieldName The post name
	 * @param mimeType The MIME type of the resource.
	 * @param filename The filename of the resource
	 * @param uri a Uri to the resource.
	 * @param deleteOnFinish If true, delete the resource from the file system after it is finished uploading
	 */
	public Resource(String fieldName, String mimeType, String filename, Uri uri, boolean deleteOnFinish) {
		this.mUri = uri.toString();
		this.mFieldName = fieldName;
		this.mMimeType = mimeType;
		this.mFileName = filename;
		this.mDelete = deleteOnFinish;
	}

	/**
	 * @return The {@link Uri} of the resource.
	 */
	public Uri getUri() {
		return Uri.parse(this.mUri);
	}

	/**
	 * @return The field the resource was originally designed to post to.
	 */
	public String getFieldName() {
		return mFieldName;
	}

	/**
	 * @return The MIME type of the resource.
	 */
	public String getMimeType() {
		return mMimeType;
	}

	/**
	 * @return The filename of the resource or null if no filename exists
	 */
	public String getFileName() {
		return mFileName;
	}

	/**
	 * @return True if this resource should delete its contents after
	 * it finishes being uploaded
	 */
	public boolean getDelete() {
		return mDelete;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mFieldName);
		dest.writeString(mMimeType);
		dest.writeString(mUri);
		dest.writeInt(mDelete ? 1 : 0);
		dest.writeInt(mFileName == null ? 0 : 1);
		if (mFileName != null)
			dest.writeString(mFileName);
	}

	Resource(Parcel in) {
		mFieldName = in.readString();
		mMimeType = in.readString();
		mUri = in.readString();
		mDelete = in.readInt() != 0;
		mFileName = in.readInt() != 0 ? in.readString() : null;
	}

	// Allows you to rename files here.
	public void setFileName(String filename) {
		this.mFileName = filename;
	}

	public void setUri(Uri uri) {
		this.mUri = uri.toString();
	}
}
