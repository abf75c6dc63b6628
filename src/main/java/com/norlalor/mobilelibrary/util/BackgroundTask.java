/*
 * Runs one background job on AsyncTask's shared thread pool and reports to a
 * BackgroundTaskListener on the UI thread. run() starts the task, onPreExecute calls begin, and
 * doInBackground hands off to the subclass's doExecute. While working, the subclass calls progress
 * or error, which publish a BackgroundTaskStatus; onProgressUpdate sends it to listener.error when
 * it carries a Throwable, or to listener.progress otherwise. onPostExecute passes the result to
 * complete and then drops the listener. The finished flag is set either by an error report or by
 * completion.
 */
package com.norlalor.mobilelibrary.util;

import android.os.AsyncTask;

import com.norlalor.mobilelibrary.listeners.BackgroundTaskListener;

import java.util.concurrent.RejectedExecutionException;

/**
 * Class to handle putting tasks in the background and asynchronous updating via callbacks.
 *
 * @param <ParamType> The param type to use during do execute
 * @param <ResultType> The return type of doExecute
 */
public abstract class BackgroundTask<ParamType, ResultType> extends AsyncTask<ParamType, BackgroundTask.BackgroundTaskStatus, ResultType>
{
    /**
     * One status report sent through publishProgress. A non-null error makes it an error report;
     * otherwise only message is used, as a progress text. code stays -1 unless given.
     */
    public static final class BackgroundTaskStatus
    {
        public int code = -1;
        public String message;
        public Throwable error;

        public BackgroundTaskStatus(String message)
        {
            this(message, null);
        }

        public BackgroundTaskStatus(String message, Throwable e)
        {
            this(message, e, -1);
        }

        public BackgroundTaskStatus(String message, Throwable e, int code)
        {
            this.message = message;
            this.error = e;
            this.code = code;
        }
    }

    private BackgroundTaskListener<ResultType> listener;
    private volatile boolean finished;

    /**
     * executeOnExecutor with THREAD_POOL_EXECUTOR lets tasks run side by side instead of on
     * AsyncTask's serial default executor. If the pool rejects the task, the listener gets error
     * code 0 right away on the caller's thread, and no other callback runs.
     */
    public void run(ParamType... params) {
		try{
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);	
		}catch(RejectedExecutionException e) {
			listener.error(0, e, "Rejected Execution, expect bad things!");
		}
	}
    
    public BackgroundTask(BackgroundTaskListener<ResultType> listener)
    {
        this.listener = listener;
    }

    @Override
    protected final void onPreExecute()
    {
        listener.begin();
    }

    @Override
    protected final ResultType doInBackground(ParamType... param)
    {
        return doExecute(param);
    }

    @Override
    protected final void onPostExecute(ResultType result)
    {
        // Clearing the listener after complete means any progress update still queued afterwards
        // is dropped by the null check in onProgressUpdate.
        finished = true;
        if (listener != null)
        {
            listener.complete(result);
        }
        listener = null;
    }

    @Override
    protected final void onProgressUpdate(BackgroundTaskStatus... progress)
    {
        if (listener != null)
        {
            for (BackgroundTaskStatus pr : progress)
            {
                if (pr.error != null)
                {
                    listener.error(pr.code, pr.error, pr.message);
                }
                else
                {
                    listener.progress(pr.message);
                }
            }
        }
    }

    protected abstract ResultType doExecute(ParamType... param);

    /**
     * Marks the task finished at once, even though doExecute keeps running until it returns. The
     * status reaches the listener later, on the UI thread.
     */
    protected void error(int code, Throwable e, String text)
    {
        finished = true;
        publishProgress(new BackgroundTaskStatus(text, e, code));
    }

    /**
     * Does the same as the overload above; only the order of the arguments differs.
     */
    protected void error(Throwable e, String text, int code)
    {
        finished = true;
        publishProgress(new BackgroundTaskStatus(text, e, code));
    }

    protected void progress(String text)
    {
        publishProgress(new BackgroundTaskStatus(text));
    }

    public boolean isFinished()
    {
        // Returns true as soon as an error has been reported, even while AsyncTask still shows the
        // task as RUNNING.
        return finished || getStatus() == Status.FINISHED;
    }

    public boolean isRunning()
    {
        return getStatus() == Status.RUNNING;
    }
}
