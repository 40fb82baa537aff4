/*
 * Turns a Uri into a filesystem path that java.io.File can open, copying content Uris through
 * Utils first.
 */
package com.calnovia.meme;

import android.content.Context;
import android.net.Uri;

public class PathUtils {

    /**
     * Same result as getPathFromUri.
     */
    public static String getPath(Context context, Uri uri) {
        return getPathFromUri(context, uri);
    }

    // A file Uri gives its path; a content Uri is copied to a temp file first (null if that fails).
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Uri file = Utils.copyUriToTempFile(context, uri);
        return file == null ? null : file.getPath();
    }
}
