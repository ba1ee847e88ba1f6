/*
 * Each execute call submits one run to a thread pool shared by every task, and the outcome is
 * posted back through a main-looper Handler. The worker run and cancel race on the started flag,
 * and whichever sets it first owns the report, so at most one of onPostExecute or onCancelled is
 * posted for a run.
 */
package app.media;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs doInBackground on a worker thread and hands its result to onPostExecute on the main thread
 * (the part of AsyncTask the app's tasks use). After cancel(), onCancelled runs instead.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    /**
     * Claimed once, either by the worker run or by a cancel that arrives before it; the side that
     * loses posts nothing.
     */
    private final AtomicBoolean started = new AtomicBoolean();
    private Future<?> future;

    public abstract Result doInBackground(Params[] params);

    public void onPreExecute() {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled() {
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        // Runs on the caller's thread before submission, so it finishes before doInBackground can
        // start.
        onPreExecute();
        future = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                if (!started.compareAndSet(false, true)) {
                    return;
                }
                Result value = null;
                try {
                    value = cancelled ? null : doInBackground(params);
                } catch (final RuntimeException e) {
                    // Rethrowing on the main thread makes the failure crash there instead of
                    // staying hidden in the Future; once cancelled, the exception is dropped and
                    // onCancelled is posted below.
                    if (!cancelled) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                throw e;
                            }
                        });
                        return;
                    }
                }
                final Result result = value;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again at delivery, so a cancel that lands after doInBackground
                        // has returned still yields onCancelled.
                        if (cancelled) {
                            onCancelled();
                        } else {
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }

    public final void cancel() {
        cancel(true);
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        // A cancel before execute posts nothing here; the flag makes the later run skip
        // doInBackground and post onCancelled itself.
        if (future == null) {
            return true;
        }
        boolean result = future.cancel(mayInterruptIfRunning);
        if (started.compareAndSet(false, true)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onCancelled();
                }
            });
        }
        return result;
    }
}
