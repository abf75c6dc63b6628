/*
 * Empty marker interface that declares no methods for implementers to supply.
 */
package com.norlalor.mobilelibrary.core.data.interfaces;

public interface Jacksonable {

}
