/*
 * Lets an object supply the URL of its thumbnail image.
 */
package com.norlalor.mobilelibrary.core.data;

public interface Imageable
{

    public String getThumbUrl();
}
