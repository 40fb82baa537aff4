// Stand-in for Ion's request builders (com.koushikdutta.ion.builder.Builders): one builder serves every chain.
package com.koushikdutta.ion.builder;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.IonDrawable;
import com.koushikdutta.ion.ProgressCallback;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Concrete classes here; in Ion, Builders and its nested builder types are interfaces.
 */
public class Builders {
    public static class Any {
        /** The request builder; withBitmap() and the multipart and body steps hand back the same builder. */
        public static class B {
            /** The latest load into each view, so a reused view shows only its newest image. */
            static final Map<ImageView, WeakReference<Future<ImageView>>> INTO = new WeakHashMap<>();
            final Object key;
            final String url;
            final File file;
            boolean noCache;
            ProgressCallback progress, uiProgress;
            ProgressDialog dialog;
            List<String> form;
            String partName, partType;
            File part;

            public B(Object key, String url, File file) {
                this.key = key;
                this.url = url;
                this.file = file;
            }

            public B noCache() {
                noCache = true;
                return this;
            }

            /** Progress on the worker thread. */
            public B progress(ProgressCallback callback) {
                progress = callback;
                return this;
            }

            /** Progress on the main thread. */
            public B progressHandler(ProgressCallback callback) {
                uiProgress = callback;
                return this;
            }

            public B progressDialog(ProgressDialog progressDialog) {
                dialog = progressDialog;
                return this;
            }

            public B setBodyParameter(String name, String value) {
                if (form == null) form = new ArrayList<>();
                form.add(name);
                form.add(value);
                return this;
            }

            /**
             * Only one file is held, so a later call replaces the earlier one, whereas Ion adds
             * another part on each call; while a file is set, send() also leaves out any body
             * parameters.
             */
            public B setMultipartFile(String name, String contentType, File upload) {
                partName = name;
                partType = contentType;
                part = upload;
                return this;
            }

            public B withBitmap() {
                return this;
            }

            public Future<String> asString() {
                return Ion.run(key, () -> new String(fetch(null), StandardCharsets.UTF_8), null);
            }

            public Future<Bitmap> asBitmap() {
                return Ion.run(key, () -> {
                    byte[] data = fetch(null);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap == null) throw new IOException("Not an image: " + url);
                    return bitmap;
                }, null);
            }

            public Future<File> write(final File out) {
                return Ion.run(key, () -> {
                    fetch(out);
                    return out;
                }, null);
            }

            /** Decodes into the view as an IonDrawable and answers with the view. */
            public Future<ImageView> intoImageView(final ImageView view) {
                WeakReference<Future<ImageView>> old = INTO.get(view);
                if (old != null && old.get() != null) old.get().cancel();
                view.setImageDrawable(IonDrawable.empty());
                final IonDrawable[] image = new IonDrawable[1];
                Future<ImageView> future = Ion.run(key, () -> {
                    image[0] = IonDrawable.decode(fetch(null));
                    if (image[0] == null) throw new IOException("Not an image: " + (file != null ? file : url));
                    return view;
                }, () -> view.setImageDrawable(image[0]));
                INTO.put(view, new WeakReference<>(future));
                return future;
            }

            /** Does the request; writes the body to out, or returns it when out is null. */
            byte[] fetch(File out) throws Exception {
                HttpURLConnection con = null;
                InputStream in;
                long total;
                if (file != null) {
                    in = new FileInputStream(file);
                    total = file.length();
                } else {
                    URL u = Ion.target(url);
                    URI uri = new URI(u.getProtocol(), u.getAuthority(), u.getPath(), null, null);
                    con = (HttpURLConnection) u.openConnection();
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(30000);
                    for (Map.Entry<String, List<String>> h : Ion.COOKIES.get(uri, con.getRequestProperties()).entrySet()) {
                        for (String v : h.getValue()) con.addRequestProperty(h.getKey(), v);
                    }
                    if (noCache) {
                        con.setUseCaches(false);
                        con.setRequestProperty("Cache-Control", "no-cache");
                    }
                    if (form != null || part != null) send(con);
                    int code = con.getResponseCode();
                    Ion.COOKIES.put(uri, con.getHeaderFields());
                    // Any status other than 2xx fails the future here; Ion itself still hands back
                    // the body of an error reply and leaves the status to be read through
                    // withResponse().
                    if (code / 100 != 2) {
                        con.disconnect();
                        throw new IOException("HTTP " + code + " for " + url);
                    }
                    in = con.getInputStream();
                    total = con.getContentLengthLong();
                }
                OutputStream sink = out != null ? new FileOutputStream(out) : new ByteArrayOutputStream();
                try {
                    copy(in, sink, 0, total);
                } finally {
                    in.close();
                    sink.close();
                    if (con != null) con.disconnect();
                }
                return out != null ? null : ((ByteArrayOutputStream) sink).toByteArray();
            }

            /** POSTs the url-encoded form, or the multipart file with upload progress. */
            void send(HttpURLConnection con) throws IOException {
                con.setDoOutput(true);
                byte[] head, tail = new byte[0];
                long size = 0;
                if (part == null) {
                    StringBuilder body = new StringBuilder();
                    for (int i = 0; i < form.size(); i += 2) {
                        if (i > 0) body.append('&');
                        body.append(URLEncoder.encode(form.get(i), "UTF-8")).append('=')
                                .append(URLEncoder.encode(form.get(i + 1), "UTF-8"));
                    }
                    head = body.toString().getBytes(StandardCharsets.UTF_8);
                    con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                } else {
                    String boundary = "----ion" + System.nanoTime();
                    head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + partName + "\"; filename=\""
                            + part.getName() + "\"\r\nContent-Type: " + partType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
                    size = part.length();
                    con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                }
                long total = head.length + size + tail.length;
                con.setFixedLengthStreamingMode(total);
                try (OutputStream os = con.getOutputStream()) {
                    os.write(head);
                    if (part != null) {
                        try (InputStream in = new FileInputStream(part)) {
                            copy(in, os, head.length, total);
                        }
                    }
                    os.write(tail);
                }
                report(total, total);
            }

            void copy(InputStream in, OutputStream os, long done, long total) throws IOException {
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
                    os.write(buf, 0, n);
                    report(done += n, total);
                }
            }

            void report(final long done, final long total) {
                if (progress != null) progress.onProgress(done, total);
                if (uiProgress == null && dialog == null) return;
                Ion.main(() -> {
                    if (uiProgress != null) uiProgress.onProgress(done, total);
                    if (dialog != null && total > 0) {
                        dialog.setMax(100);
                        dialog.setProgress((int) (done * 100 / total));
                    }
                });
            }
        }
    }

    public static class IV {
        /** Loads into one ImageView. */
        public static class F {
            final ImageView view;

            public F(ImageView view) {
                this.view = view;
            }

            public Future<ImageView> load(String url) {
                return new Any.B(view.getContext(), url, null).intoImageView(view);
            }
        }
    }
}
