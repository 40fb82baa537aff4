// Stand-in for AndroidAsync's FutureCallback (com.koushikdutta.async.future.FutureCallback).
package com.a.a.b;

public interface f<T> {
    void a(Exception e, T result);
}
