/*
 * Receives tagged fetch successes and failure messages, and exposes an online flag and a cache
 * string.
 */
package com.norlalor.mobilelibrary.interfaces;

public interface ItemFetcher<FetchedType extends Fetchable> {

    public void itemSucceeded(Object tag, FetchedType item);
    public void itemFailed(Object tag, String errorMessage);

    public boolean getOnline();
    public String getFetchCache();
}
