/*
 * Identifies the item an upload concerns by type, action, id and parent id, any of which may be
 * null. Listeners get events for an item only when their isAware accepts its tag, and the tag
 * travels through Parcel or Java serialization.
 */
package com.norlalor.mobilelibrary.services;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A util class for containing values.
 */
public class Tag implements Parcelable, Serializable {

	public static final Parcelable.Creator<Tag> CREATOR	= new Parcelable.Creator<Tag>() {
		public Tag createFromParcel(Parcel in) {
			return new Tag(in);
		}

		public Tag[] newArray(int size) {
			return new Tag[size];
		}
	};

	public Tag(ItemType itemType, Action action, String id, String parent_id)
	{
		this.itemType = itemType;
		this.action = action;
		this.id = id;
		this.parent_id = parent_id;
	}

	public final ItemType itemType;
	public final Action action;
	public final String id;
	public final String parent_id;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each field is written as a 0/1 presence flag, followed by its value only when present,
		// so nulls survive the round trip. The order is itemType, id, parent_id, action, which
		// differs from the constructor's order.
		dest.writeInt(itemType == null ? 0 : 1);
		if (itemType != null)
			dest.writeSerializable(itemType);
		dest.writeInt(id == null ? 0 : 1);
		if (id != null)
			dest.writeString(id);
		dest.writeInt(parent_id == null ? 0 : 1);
		if (parent_id != null)
			dest.writeString(parent_id);
		dest.writeInt(action != null ? 1 : 0);
		if (action != null)
			dest.writeSerializable(action);
	}

	private Tag(Parcel in)
	{
		// Reads in exactly the order writeToParcel writes; changing one order without the other
		// misreads every later field.
		this.itemType = in.readInt() == 0 ? null : (ItemType) in.readSerializable();
		this.id = in.readInt() == 0 ? null : in.readString();
		this.parent_id = in.readInt() == 0 ? null : in.readString();
		this.action = in.readInt() == 0 ? null : (Action) in.readSerializable();
	}
}
