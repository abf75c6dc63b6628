/*
 * Contract for objects exposing a readable and writable string identifier.
 */
package com.norlalor.mobilelibrary.core.data.interfaces;

public interface Idable {

    String getId();

    void setId(String id);

}
