// Stand-in for Ion (com.koushikdutta.ion.Ion): HTTP and image loading over java.net.HttpURLConnection.
package com.koushikdutta.ion;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.ion.builder.Builders;
import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Ion {
    /** One cookie jar for every request, so the server's session cookie holds. */
    public static final CookieManager COOKIES = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    static final List<String> HOSTS = Arrays.asList("server.example", "memes.example", "www.instagram.com", "instagram.com");
    static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "ion");
        t.setDaemon(true);
        return t;
    });
    static final Map<Future<?>, Object> PENDING = new ConcurrentHashMap<>();
    static final Ion DEFAULT = new Ion();
    final FileCache cache = new FileCache();

    /** The load builder; key is what cancelAll(Context) cancels by. */
    public static class LoadBuilder {
        final Object key;

        LoadBuilder(Object key) {
            this.key = key;
        }

        public Builders.Any.B load(String url) {
            return new Builders.Any.B(key, url, null);
        }

        public Builders.Any.B load(File file) {
            return new Builders.Any.B(key, null, file);
        }
    }

    /** The cache: every reply is no-store, so only its size is kept. */
    public static class FileCache {
        public long maxSize;

        /**
         * Ion trims its on-disk response cache to this size; here the value is only stored.
         */
        public void setMaxSize(long size) {
            maxSize = size;
        }
    }

    public static LoadBuilder with(Context context) {
        return new LoadBuilder(context);
    }

    public static LoadBuilder with(android.support.v4.app.Fragment fragment) {
        Object key = fragment.getActivity();
        return new LoadBuilder(key != null ? key : fragment);
    }

    public static Builders.IV.F with(ImageView view) {
        return new Builders.IV.F(view);
    }

    public static Ion getDefault(Context context) {
        return DEFAULT;
    }

    /** Cancels every pending request started with this context. */
    public void cancelAll(Context context) {
        for (Map.Entry<Future<?>, Object> p : PENDING.entrySet()) {
            if (p.getValue() == context) p.getKey().cancel();
        }
    }

    public FileCache getCache() {
        return cache;
    }

    /** With -Dmeme.server=host:port, the app's named hosts go to http://host:port (same path and query). */
    public static URL target(String url) throws IOException {
        URL u = new URL(url);
        String server = System.getProperty("meme.server");
        if (server != null && !server.isEmpty() && HOSTS.contains(u.getHost().toLowerCase())) {
            return new URL("http://" + server + u.getFile());
        }
        return u;
    }

    public static void main(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** Runs work on a worker; then on the main thread runs done (if any) and completes the future. */
    public static <T> Future<T> run(Object key, final Callable<T> work, final Runnable done) {
        final Future<T> future = new Future<T>();
        PENDING.keySet().removeIf(Future::isCancelled);
        PENDING.put(future, key);
        future.task = POOL.submit(() -> {
            T value = null;
            Exception error = null;
            try {
                value = work.call();
            } catch (Exception ex) {
                error = ex;
            }
            final T v = value;
            final Exception err = error;
            main(() -> {
                PENDING.remove(future);
                if (future.isCancelled()) return;
                if (err == null && done != null) done.run();
                future.complete(err, v);
            });
        });
        return future;
    }
}
