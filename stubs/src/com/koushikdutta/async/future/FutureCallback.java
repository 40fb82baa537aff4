// Stand-in for AndroidAsync's FutureCallback (com.koushikdutta.async.future.FutureCallback).
package com.koushikdutta.async.future;

public interface FutureCallback<T> {
    void onCompleted(Exception e, T result);
}
