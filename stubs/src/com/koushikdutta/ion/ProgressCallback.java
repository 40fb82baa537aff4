// Stand-in for Ion's ProgressCallback (com.koushikdutta.ion.ProgressCallback).
package com.koushikdutta.ion;

public interface ProgressCallback {
    void onProgress(long downloaded, long total);
}
