/*
 * Carries one POST for HttpPostService: the URL, the form fields and a UID, read back through the
 * three getters. Being Parcelable, it can travel in an Intent. writeToParcel and the private
 * Parcel constructor must stay in step field by field, and CREATOR is how the platform reaches
 * that constructor.
 */
package com.calveria.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.calveria.services.HttpPostService;
import com.norlalor.mobilelibrary.util.data.Params;

/**
 * A POST for HttpPostService: the URL, its form fields and the UID it is queued under offline.
 */
public class UploadParams extends HttpPostService.ActionParams {

    private String url;
    private Params params;
    private String uid;

    public UploadParams(String url, Params params, String uid) {
        this.url = url;
        this.params = params;
        this.uid = uid;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Params getParams() {
        return params;
    }

    @Override
    public String getUID() {
        return uid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each field is a presence flag, then the value when present; the Parcel constructor reads the
     * same sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // For example, url "u", params null and uid "x" write 1, "u", 0, 1, "x"; a null field
        // writes only its 0 flag.
        dest.writeInt(url == null ? 0 : 1);
        if (url != null) dest.writeString(url);

        dest.writeInt(params == null ? 0 : 1);
        if (params != null) dest.writeSerializable(params);

        dest.writeInt(uid == null ? 0 : 1);
        if (uid != null) dest.writeString(uid);
    }

    public static final Parcelable.Creator<UploadParams> CREATOR = new Parcelable.Creator<UploadParams>() {

        @Override
        public UploadParams createFromParcel(Parcel source) {
            return new UploadParams(source);
        }

        @Override
        public UploadParams[] newArray(int size) {
            return new UploadParams[size];
        }
    };

    private UploadParams(Parcel src) {
        // Each flag is read before its value, in the order written, so reordering either side
        // shifts every later field.
        this.url = (0 == src.readInt()) ? null : src.readString();
        this.params = (0 == src.readInt()) ? null : (Params) src.readSerializable();
        this.uid = (0 == src.readInt()) ? null : src.readString();
    }
}
