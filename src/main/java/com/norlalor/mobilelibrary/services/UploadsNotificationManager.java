package com.norlalor.mobilelibrary.services;

/**
 * This interface can be used to implement
 * progress information on uploads.
 *
 */
public interface UploadsNotificationManager {
	/**
	 * Alert the user that an error has occured
	 */
	void notifyError();

	/**
	 * Show a progress notification.
	 * @param completed The number of bytes completed
	 * @param total The total number of bytes in the upload
	 */
	void notifyProgress(int completed, int total);

	/**
	 * Show a progress notification. If you can publish
	 * more granular information about the upload you
	 * should instead implement the notifyProgress(int,int) method.
	 */
	void notifyProgress();

	/**
	 * Notify the user that the upload is complete.
	 */
	void notifyDone();

	/**
	 * Notify the user that there was some error
	 * in the upload. This could be an HTTP error (i.e., 5xx, 4xx)
	 * or a network error.
	 * A progress notification may need to be cleared but the
	 * user should know to interact with this upload again or queue
	 * it as a failed upload.
	 */
	void cancelProgress();

}
