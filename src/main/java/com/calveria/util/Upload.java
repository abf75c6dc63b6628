/*
 * Serializable record of one pending upload: all request data, including its uri and UID, lives in
 * one Params map, beside started and completed flags and a retry count that starts at 3.
 */
package com.calveria.util;

import com.norlalor.mobilelibrary.util.data.Params;

import java.io.Serializable;

public class Upload implements Serializable {

    public Params data;
    public boolean completed;
    public boolean started;
    public int retriesRemaining;
    public Upload(String uri, Params data) {
        this.data = data;
        // Writes the uri into the caller's own Params object, since data refers to it.
        this.data.put("uri", uri);
        completed = false;
        started = false;
        retriesRemaining = 3;
    }

    public Upload(Params data) {
        this.data = data;
        completed = false;
        started = false;
        retriesRemaining = 3;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Data:").append(data.toString()).append("\n");
        builder.append("Started: ").append(isStarted()).append("\n");
        builder.append("Completed: ").append(isCompleted());

        return builder.toString();
    }

    public String getUri() {
        return data.get("uri");
    }

    /**
     * Builds a new Params from data and strips the uri, imageStream and cname keys from that.
     */
    public Params getParams() {
		Params ret = new Params(data);
		ret.remove("uri");
		ret.remove("imageStream");
		ret.remove("cname");
		return ret;
	}

	/**
	 * The UID is stored in data under currentset::uid, so it is serialized with the rest.
	 */
	public String getUID() {
		return data.get("currentset::uid");
	}

	public void setUID(String uid) {
		data.put("currentset::uid", uid);
	}
}
