/*
 * Describes one HTTP action for the upload services: method, url, request params, uid, heading,
 * tag, attached resources and an auth token header. It meets the ActionParams and UIDable
 * contracts and can be passed in a Parcel. The constructor that takes an Upload2 copies that
 * upload's fields; UploadsQueue.enqueue builds one this way to look at its resources. In the
 * Parcel, every field is written as an int presence flag (0 or 1), followed by the value only when
 * the flag is 1. The private Parcel constructor reads the fields back in the same order.
 */
package com.norlalor.mobilelibrary.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.norlalor.mobilelibrary.core.data.interfaces.UIDable;
import com.norlalor.mobilelibrary.services.ActionParams;
import com.norlalor.mobilelibrary.services.Resource;
import com.norlalor.mobilelibrary.services.Tag;
import com.norlalor.mobilelibrary.util.data.Params;

/**
 * Basic params used in a post.
 */
public class BasicPostParams extends ActionParams implements UIDable {

    /**
     * Every public constructor leaves the method at POST; only setMethod or a Parcel holding a
     * null method changes it.
     */
    private Method method = Method.POST;
    private String url;
    private Params params;

    private String uid;
    private String heading;
    private Tag tag;

    private Resource[] resources;

    private String authTokenHeader;

    public BasicPostParams(
            String authTokenHeader,
            String heading,
            String url,
            Params params,
            String uid) {

        this.authTokenHeader = authTokenHeader;
        this.heading = heading;
        this.url = url;
        this.params = params;
        this.uid = uid;
        // With a null array, UploadsQueue.enqueue finds no resource with a URI, so it routes the
        // upload to the updates queue instead of the uploads queue.
        this.resources = null;

    }

    public BasicPostParams(
            String authTokenHeader,
            String heading,
            String url,
            Params params,
            String uid,
            Resource resource) {

        this.authTokenHeader = authTokenHeader;
        this.heading = heading;
        this.url = url;
        this.params = params;
        this.uid = uid;
        // Wraps the single resource in a one-element array. A null argument gives {null}; enqueue
        // skips that entry, so the upload still counts as having no resources.
        this.resources = new Resource[]{resource};

    }

    public BasicPostParams(
            String authTokenHeader,
            String heading,
            String url,
            Params params,
            String uid,
            Resource[] resources) {

        this.authTokenHeader = authTokenHeader;
        this.heading = heading;
        this.url = url;
        this.params = params;
        this.uid = uid;
        this.resources = resources;
    }

    /**
     * The upload's getUri becomes the url. The tag is set afterwards because no constructor takes
     * a tag. The method is not copied from the upload, so it stays POST.
     */
    public BasicPostParams(Upload2 upload) {
        this(upload.getAuthTokenHeader(), upload.getHeading(), upload.getUri(), upload.getParams(), upload.getUID(), upload.getResources());
        setTag(upload.getTag());
    }

    @Override
    public Resource[] getResources() {
        return this.resources;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public Params getParams() {
        return this.params;
    }

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    @Override
    public Tag getTag() {
        return this.tag;
    }

    @Override
    public Method getMethod() {
        return this.method;
    }

    @Override
    public String getAuthTokenHeader() {
        return this.authTokenHeader;
    }

    @Override
    public String getHeading() {
        return this.heading;
    }

    @Override
    public String getUID() {
        return this.uid;
    }

    public void setMethod(Method m) {
        this.method = m;
    }

    /**
     * Replaces any existing array with a one-element array.
     */
    public void setResources(Resource r) {
        this.resources = new Resource[]{r};
    }

    public void setResources(Resource[] rs) {
        this.resources = rs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each field is written as a flag and then the value only if present. Example: a null url
        // writes just 0; a url of "a" writes 1 and then "a". The reader relies on this to tell
        // null apart from a value.
        dest.writeInt(this.url == null ? 0 : 1);
        if(this.url != null) dest.writeString(this.url);

        dest.writeInt(this.params == null ? 0 : 1);
        if(this.params != null) dest.writeSerializable(this.params);

        dest.writeInt(this.uid == null ? 0 : 1);
        if(this.uid != null) dest.writeString(this.uid);

        dest.writeInt(this.heading == null ? 0 : 1);
        if(this.heading != null) dest.writeString(this.heading);

        dest.writeInt(this.tag == null ? 0 : 1);
        // A present tag is written as a Parcelable with flags 0, and read back with Tag's class
        // loader.
        if(this.tag != null) dest.writeParcelable(this.tag, 0);

        dest.writeInt(this.resources == null ? 0 : 1);
        // The array is written typed, so the reader must rebuild it with Resource.CREATOR.
        if(this.resources != null) dest.writeTypedArray(this.resources, 0);

        dest.writeInt(this.method == null ? 0 : 1);
        // The method travels as its enum name() and is restored with Method.valueOf, so the name
        // must match an existing constant when it is read.
        if(this.method != null) dest.writeString(this.method.name());

        dest.writeInt(this.authTokenHeader == null ? 0 : 1);
        if(this.authTokenHeader != null) dest.writeString(this.authTokenHeader);
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel and to allocate arrays of them.
     */
    public static final Parcelable.Creator<BasicPostParams> CREATOR = new Parcelable.Creator<BasicPostParams>() {

        @Override
        public BasicPostParams createFromParcel(Parcel source) {
            return new BasicPostParams(source);
        }

        @Override
        public BasicPostParams[] newArray(int size) {
            return new BasicPostParams[size];
        }
    };

    /**
     * Reads each field in exactly the order writeToParcel wrote it. Reading one flag or value out
     * of order would shift every later read onto the wrong data.
     */
    private BasicPostParams(Parcel src) {
        // Read in url
        this.url = (0 == src.readInt()) ? null : src.readString();

        // Read in params
        this.params = (0 == src.readInt()) ? null : (Params)src.readSerializable();

        // Read in uid
        this.uid = (0 == src.readInt()) ? null : src.readString();

        // Read in heading
        this.heading = (0 == src.readInt()) ? null : src.readString();

        // Read in tag
        this.tag = (0 == src.readInt()) ? null : (Tag)src.readParcelable(Tag.class.getClassLoader());

        // Read in resources.
        this.resources =  (0 == src.readInt()) ? null : src.createTypedArray(Resource.CREATOR);

        // Read in method
        this.method = (0 == src.readInt()) ? null : Method.valueOf(src.readString());

        // Read in auth token header
        this.authTokenHeader = (0 == src.readInt()) ? null : src.readString();
    }
}
