// Stand-in for Ion (com.koushikdutta.ion.Ion): HTTP and image loading over java.net.HttpURLConnection.
package com.a.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import com.a.a.b.e;
import com.a.b.b.c;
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

public class l {
    /** One cookie jar for every request, so the server's session cookie holds. */
    public static final CookieManager COOKIES = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    static final List<String> HOSTS = Arrays.asList("server.example", "memes.example", "www.instagram.com", "instagram.com");
    static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "ion");
        t.setDaemon(true);
        return t;
    });
    static final Map<e<?>, Object> PENDING = new ConcurrentHashMap<>();
    static final l DEFAULT = new l();
    final C cache = new C();

    /** The load builder; key is what d(Context) cancels by. */
    public static class B {
        final Object key;

        B(Object key) {
            this.key = key;
        }

        public c.a_2.a_3 b(String url) {
            return new c.a_2.a_3(key, url, null);
        }

        public c.a_2.a_3 d(File file) {
            return new c.a_2.a_3(key, null, file);
        }
    }

    /** Loads into one ImageView. */
    public static class V {
        final ImageView view;

        V(ImageView view) {
            this.view = view;
        }

        public e<ImageView> b(String url) {
            return new c.a_2.a_3(view.getContext(), url, null).b(view);
        }
    }

    /** The cache: every reply is no-store, so only its size is kept. */
    public static class C {
        public long maxSize;

        public void a(long size) {
            maxSize = size;
        }
    }

    public static B a(Context context) {
        return new B(context);
    }

    public static B a(android.support.v4.app.Fragment fragment) {
        Object key = fragment.getActivity();
        return new B(key != null ? key : fragment);
    }

    public static V a(ImageView view) {
        return new V(view);
    }

    public static l b(Context context) {
        return DEFAULT;
    }

    /** Cancels every pending request started with this context. */
    public void d(Context context) {
        for (Map.Entry<e<?>, Object> p : PENDING.entrySet()) {
            if (p.getValue() == context) p.getKey().b();
        }
    }

    public C d() {
        return cache;
    }

    /** THE SETTING: with -Dmeme.server=host:port, the app's named hosts go to http://host:port (same path and query). */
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
    public static <T> e<T> run(Object key, final Callable<T> work, final Runnable done) {
        final e<T> future = new e<T>();
        PENDING.keySet().removeIf(e::isCancelled);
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
