/*
 * Shows a download's lifecycle as system notifications. Begin shows a toast and posts a
 * notification identified by the subclass's unique string and int, and progress reposts it with a
 * progress bar in coarse steps. Error shows a toast and cancels the notification. Complete either
 * registers the finished file with the platform DownloadManager or posts a completion notification
 * that opens the local file. Subclasses supply the file details through Downloadable, and error
 * and complete both end by calling release, which nulls the context and state.
 */
package com.norlalor.mobilelibrary.listeners;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.norlalor.mobilelibrary.R;

public abstract class GenericDownloadListener implements BackgroundTaskListener<String>, Downloadable {
    /**
     * Last percentage shown in the notification. It starts at 0 and is only ever raised by
     * progress.
     */
    private int lastProgress;
    private Context context;
    /**
     * Read only for its "projectName" entry, which is the fallback text when getFilename returns
     * null.
     */
    private Bundle state;

    public GenericDownloadListener(Context context, Bundle state) {
        super();
        this.context = context;
        this.state = state;
    }

    @Override
    public void begin() {
        Toast.makeText(context, getContentTitle(), Toast.LENGTH_SHORT).show();
        // The content intent wraps an empty Intent, and using the unique int as the request code
        // keeps each download's PendingIntent separate.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(getContentTitle())
                        .setContentIntent(PendingIntent.getActivity(context, getUniqueInt(), new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
        // When the subclass has no filename, the text falls back to the projectName entry of the
        // state bundle.
        if(getFilename() != null)
            mBuilder.setContentText(getFilename());
        else
            mBuilder.setContentText(state.getString("projectName"));
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The pair of unique string and unique int identifies the notification, and progress,
        // error and complete reuse that pair to replace or cancel this same notification.
        mNotificationManager.notify(getUniqueString(), getUniqueInt(), mBuilder.build());
    }

    @Override
    public void progress(String text) {
        int progress = 0;
        try{
            // Text that is not an integer is only logged, so progress stays 0 and no update is
            // posted.
            progress = Integer.parseInt(text);
        }catch(NumberFormatException ex){
            Log.v(this.getClass().toString(), text);
        }
        // Posts only when the value is positive and exceeds the last shown value by more than 10.
        // For example, with lastProgress at 0, "5" is skipped, "11" is shown, "21" is skipped (a
        // gap of exactly 10), and "22" is shown.
        if(progress > 0 && progress - lastProgress > 10) {
            lastProgress = progress;
            NotificationManager mNotificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setContentTitle(getContentTitle())
                            .setContentIntent(PendingIntent.getActivity(context, getUniqueInt(), new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));
            // Unlike begin, this uses the filename with no projectName fallback.
            mBuilder.setContentText(getFilename());
            // The progress bar's maximum is 100, so the text is read as a percentage; it parses
            // here because it already parsed above.
            mBuilder.setProgress(100, Integer.parseInt(text), false);
            mNotificationManager.notify(getUniqueString(), getUniqueInt(), mBuilder.build());
        }
    }

    @Override
    public void error(int id, Throwable error, String errorMessage) {
        Log.e(GenericDownloadListener.class.getSimpleName(), errorMessage);
        // The context is null if release already ran; the toast and the cancel are then skipped,
        // but release still runs.
        if(context != null) {
            // The toast appends a support string resource to the error message.
            Toast.makeText(context, errorMessage + context.getString(R.string.support_norlalor), Toast.LENGTH_SHORT).show();
            NotificationManager mNotificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(getUniqueString(), getUniqueInt());
        }
        release();
    }

    @Override
    public void complete(String result) {
        // A null result skips all notification work and only releases.
        if(result != null) {
            NotificationManager mNotificationManager =
                    (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Checks whether the system downloads provider package is enabled, counting both the
            // default state and the explicitly enabled state as enabled.
            int adm_enabled_state = context.getPackageManager().getApplicationEnabledSetting ("com.android.providers.downloads");
            boolean adm_enabled = (adm_enabled_state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) || (adm_enabled_state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

            // DownloadManager registration is used only from HONEYCOMB_MR1 on and while the
            // downloads provider is enabled; otherwise a plain completion notification is posted
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && adm_enabled) {
                DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                // Registers the file only if a filename exists and getFileSize decodes to a
                // positive length. Long.decode also accepts hex and octal, so "0x400" counts as
                // 1024 bytes. The result string is passed as the MIME type, and the filename
                // serves as both title and description.
                if(getFilename() != null && Long.decode(getFileSize()) > 0)
                    dm.addCompletedDownload(getFilename(), getFilename(), true, result, getLocalFile().getPath(), Long.decode(getFileSize()), true);
                // The progress notification is cancelled whether or not the file was registered.
                mNotificationManager.cancel(getUniqueString(), getUniqueInt());
            }else {
                // Posting under the same id replaces the progress notification with a completion
                // notification.
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context)
                                .setSmallIcon(android.R.drawable.stat_sys_download)
                                .setContentTitle(context.getString(R.string.download_complete));

                if(getFilename() != null) {
                    mBuilder.setContentText(getFilename());
                    // Tapping the notification opens the local file with ACTION_VIEW, typed by the
                    // result string as its MIME type.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.fromFile(getLocalFile()), result);
                    mBuilder.setContentIntent(PendingIntent.getActivity(context, getUniqueInt(), i, PendingIntent.FLAG_UPDATE_CURRENT));
                }else
                    mBuilder.setContentText(state.getString("projectName"));

                mNotificationManager.notify(getUniqueString(), getUniqueInt(), mBuilder.build());
            }
        }

        // This runs even for a null result, so the context and state are cleared after every
        // completion.
        release();
    }

    /**
     * Retrieves the current context.
     */
    protected Context getContext(){
        return this.context;
    }

    /**
     * Any cleanup of any handlers, threads, etc. should be put in this method.
     */
    protected void release() {
        // After this, the listener no longer holds the Context. Error's null check on the context
        // covers a later call to error.
        context = null;
        state = null;
    }
}
