package com.norlalor.mobilelibrary.services;

import android.os.Parcelable;

import com.norlalor.mobilelibrary.core.data.interfaces.UIDable;
import com.norlalor.mobilelibrary.util.data.Params;

import java.io.Serializable;

/**
 * <p>Holds the parameters of a queued request.</p>
 */
public abstract class ActionParams implements Parcelable, UIDable, Serializable{

    /**
     * Not part of the abstract contract. These are null and 0 until a caller sets them.
     */
    private Class responseClass;
    private int responseType;
    private long responseId;


    /**
     * HTTP verb returned by getMethod(); only these four are representable.
     */
    public enum Method {
        PUT,
        POST,
        GET,
        DELETE
    }

    /**
     * @return An enum indicating the HTTP method
     */
    public abstract Method getMethod();


    /**
     * @return The url destination for the request
     */
    public abstract String getUrl();


    /**
     * @return Parameters associated with this request
     */
    public abstract Params getParams();

    /**
     * @return A list of resources (typically uploaded files) to include with the upload.
     */
    public abstract Resource[] getResources();

    /**
     * @return The tag category for this action.
     */
    public abstract Tag getTag();


    /**
     * @return The heading for this item.
     */
    public abstract String getHeading();

    public abstract String getAuthTokenHeader();

    public Class getResponseClass() {
        return responseClass;
    }

    public void setResponseClass(Class responseClass) {
        this.responseClass = responseClass;
    }

    public int getResponseType() {
        return responseType;
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    public long getResponseId() {
        return responseId;
    }

    public void setResponseId(long responseId) {
        this.responseId = responseId;
    }
}
