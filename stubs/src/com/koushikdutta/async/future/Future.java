// Stand-in for AndroidAsync's Future (com.koushikdutta.async.future.Future): a result delivered on the main thread.
package com.koushikdutta.async.future;

import android.os.Handler;
import android.os.Looper;

/**
 * A concrete class here, with no blocking get(); in AndroidAsync, Future is an interface that also
 * extends java.util.concurrent.Future.
 */
public class Future<T> {
    private volatile boolean done, cancelled;
    private volatile FutureCallback<T> callback;
    private T result;
    private Exception error;
    /** The worker running this request, interrupted by cancel(). */
    public volatile java.util.concurrent.Future<?> task;

    /** Sets the callback; if the result is already in, the callback is posted at once. */
    public Future<T> setCallback(final FutureCallback<T> cb) {
        callback = cb;
        if (done && cb != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (!cancelled) cb.onCompleted(error, result);
                }
            });
        }
        return this;
    }

    /** Cancels: no callback after this. */
    public boolean cancel() {
        if (done || cancelled) return false;
        cancelled = true;
        if (task != null) task.cancel(true);
        return true;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** The result if it has arrived, else null. */
    public T tryGet() {
        return done ? result : null;
    }

    /** Called once on the main thread by the loader. */
    public void complete(Exception ex, T value) {
        if (done || cancelled) return;
        error = ex;
        result = value;
        done = true;
        FutureCallback<T> cb = callback;
        if (cb != null) cb.onCompleted(ex, value);
    }

    @Override
    public String toString() {
        return "Future[" + (cancelled ? "cancelled" : done ? "done" : "pending") + "]";
    }
}
