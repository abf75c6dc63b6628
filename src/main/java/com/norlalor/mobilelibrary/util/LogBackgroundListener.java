/*
 * An upload listener that only writes each callback to the verbose log, under the tag given at
 * construction. It keeps no state and accepts any tag.
 */
package com.norlalor.mobilelibrary.util;

import android.util.Log;

import com.norlalor.mobilelibrary.services.Tag;
import com.norlalor.mobilelibrary.services.UploadsCallbackManager;
import com.norlalor.mobilelibrary.services.UploadsQueue;

import java.util.List;

public class LogBackgroundListener implements UploadsCallbackManager.Listener {
    private final String name;

    public LogBackgroundListener(String name) {
        this.name = name;
    }

    @Override
    public void progress(String progress) {
        Log.v(name, progress);
    }

    @Override
    public void error(int code, Throwable cause, String errorMessage) {
        // Only the message is logged; the code and cause are dropped.
        Log.v(name, errorMessage);
    }

    @Override
    public void complete(UploadsCallbackManager.CallbackObj results) {
        // Logs true for 2xx codes: 204 / 100 = 2, while 404 gives 4 and logs false.
        Log.v(name, "Complete called: " + ((results.response / 100) == 2));
    }

    @Override
    public void begin() {
        Log.v(name, "Begin called");
    }

    @Override
    public void onQueuesChanged(List<Upload2> uploads,
                                List<Upload2> updates, List<UploadsQueue.FailedUpload2> failed) {
        Log.v(name, "Queues have been updated");

    }

    @Override
    public boolean isAware(Tag t) {
        // Returns true for any tag.
        return true;
    }
}
