/*
 * Contract for list entries that supply a data Bundle, an id, a title, a subtitle and an int
 * resource.
 */
package com.norlalor.mobilelibrary.core.data.interfaces;

import android.os.Bundle;

public interface Listable {

    Bundle getListableData();

    String getId();

    String getListTitle();

    String getListSubtitle();

    int getListResource();

}
