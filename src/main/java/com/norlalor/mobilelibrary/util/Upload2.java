/*
 * Extends Upload with the request details taken from an ActionParams: method, resources, tag,
 * heading, auth token header, and how the response is identified and typed. The ActionParams
 * constructor passes the URL and params through Upload, so they land in the Params map, and copies
 * the remaining values into public fields. The Params-only constructor leaves those fields null or
 * zero.
 */
package com.norlalor.mobilelibrary.util;

import com.norlalor.mobilelibrary.services.ActionParams;
import com.norlalor.mobilelibrary.services.Resource;
import com.norlalor.mobilelibrary.services.Tag;
import com.norlalor.mobilelibrary.util.data.Params;

import java.io.Serializable;

/**
 * This class represents a typical upload for Norlalor.
 * It's defined by a URL and has an optional set of params and resources
 * associated with it, along with how its request and response are handled.
 */
public class Upload2 extends Upload implements Serializable {

    public Resource[] resources;
    public Tag tag;
    public String heading;
    public ActionParams.Method method;
    public String authTokenHeader;
    public long responseId;
    public int responseType;
    public Class responseClass;

    /**
     * A fixed serialVersionUID keeps serialized instances readable for as long as it stays
     * unchanged, even after compatible changes to the class.
     */
    public final static long serialVersionUID = 43L;

    public Upload2(ActionParams params){
        super(params.getUrl(), params.getParams());
        resources = params.getResources();
        this.tag = params.getTag();
        this.heading = params.getHeading();
        this.method = params.getMethod();
        this.authTokenHeader = params.getAuthTokenHeader();
        this.responseClass = params.getResponseClass();
        this.responseType = params.getResponseType();
        this.responseId = params.getResponseId();
    }

    public Upload2(Params params) {
        super(params);
    }

    public String getHeading() {
        return heading;
    }

    public Resource[] getResources() {
        return resources;
    }

    public void setResources(Resource[] resources){
        this.resources = resources;
    }

    public Tag getTag() {
        return tag;
    }

    public ActionParams.Method getMethod() {
        return method;
    }

    public String getAuthTokenHeader(){
        return this.authTokenHeader;
    }

    public long getResponseId() {
        return responseId;
    }
}
