// Stand-in for Ion's ProgressCallback (com.koushikdutta.ion.ProgressCallback).
package com.a.b;

public interface y {
    void a(long downloaded, long total);
}
