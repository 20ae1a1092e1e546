/*
 * Lazily creates one Volley RequestQueue for the process and starts it at once. The queue uses a
 * disk cache under "volley" in the app's cache directory and HttpURLConnection networking. The
 * image loader shares that queue; it is built on first use with an in-memory LruCache keyed by
 * URL.
 */
package cc.shoplink.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * The app's one Volley request queue, and an image loader with a small in-memory bitmap cache.
 */
public class RequestQueueProvider {

    /**
     * Created under the class lock in getInstance.
     */
    private static RequestQueueProvider instance;

    private final RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private RequestQueueProvider(Context context) {
        // Built by hand: Volley.newRequestQueue loads Apache HTTP classes.
        requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        // start launches the cache and network dispatcher threads; requests are served only after
        // this call.
        requestQueue.start();
    }

    public static synchronized RequestQueueProvider getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the singleton holds no reference to the activity
            // that first asked for it.
            instance = new RequestQueueProvider(context.getApplicationContext());
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so the limit of 20 counts bitmaps, not bytes: the 21st
                // distinct URL evicts the one used least recently.
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }
}
