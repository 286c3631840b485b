/*
 * Runs doInBackground on a shared cached thread pool and posts the result to a main-thread
 * Handler, where onPostExecute runs unless the task was cancelled meanwhile. onPreExecute runs on
 * the calling thread before the work is submitted.
 */
package com.meldarix.app.client.property.https.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The API of android.os.AsyncTask: doInBackground runs on a worker thread, the other callbacks on
 * the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * volatile because cancel writes it on one thread while the worker and the main thread read
     * it.
     */
    private volatile boolean cancelled;
    private Future<?> future;

    /**
     * Runs a plain Runnable on the same pool, with no main-thread callback.
     */
    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        future = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                // A task cancelled before the worker starts skips doInBackground and posts null,
                // which the check below then drops.
                final Result result = cancelled ? null : doInBackground(params);
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // Returns false when execute hasn't run yet, but the flag is still set, so a later execute
        // skips doInBackground and onPostExecute.
        return future != null && future.cancel(mayInterruptIfRunning);
    }
}
