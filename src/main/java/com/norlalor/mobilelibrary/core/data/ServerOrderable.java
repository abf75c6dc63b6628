/*
 * Exposes a server position that is read as a nullable Integer and set as an int.
 */
package com.norlalor.mobilelibrary.core.data;

public interface ServerOrderable {

    Integer getServerPosition();

    void setServerPosition(int position);
}
