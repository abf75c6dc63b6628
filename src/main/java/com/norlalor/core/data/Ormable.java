/*
 * Fetchable items that also carry a string identifier, readable and replaceable.
 */
package com.norlalor.core.data;

import com.norlalor.mobilelibrary.interfaces.Fetchable;

public interface Ormable extends Fetchable {
	String getId();
	void setId(String new_id);
}
