/*
 * Puts pictures from URLs into image views through three layers tried in order: a shared LruCache,
 * a file in the cache folder named by the MD5 hex of the URL, and an HTTP fetch. download tags the
 * view with its URL, shows a memory hit at once, and otherwise starts an AsyncTask on the thread
 * pool. That task calls getBitmap and, when a BitmapProcessor is given, processes the result and
 * keeps it in memory under the processor's key. The memory cache is shared by the UI thread and
 * the pool threads, and android.util.LruCache synchronizes its own operations. Files only appear
 * under their final name after a complete download.
 */
package com.obtevex.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.priveza.utils.AndroidUtils;
import ru.priveza.utils.ImageUtils;

/**
 * Loads pictures by URL into image views. Downloaded files are kept in the cache folder (on the
 * SD card when one is mounted, else in the app's cache) and decoded bitmaps in memory, so each
 * URL is fetched once.
 */
public class ImageDownloader {

    private static final Logger logger = LoggerFactory.getLogger("GS.ImageDownloader");

    /**
     * Changes a downloaded bitmap before it is shown; the key tells processed copies apart.
     */
    public interface BitmapProcessor {
        /**
         * Runs on a pool thread inside the download task; the result is cached in memory under
         * getKey().
         */
        Bitmap process(Bitmap bitmap);

        /**
         * This is the memory-cache key for the processed copy, so every distinct output needs its
         * own key, or one processed copy is shown in place of another.
         */
        String getKey();
    }

    /**
     * Scales the picture to width x height with rounded corners and a shadow border.
     */
    public static class RoundedCornerBitmapWithShadowProcessor implements BitmapProcessor {
        /**
         * The URL only goes into the key; process works on the bitmap it is given.
         */
        private final String url;
        private final int width;
        private final int height;
        private final int corner;
        private final int border;

        public RoundedCornerBitmapWithShadowProcessor(String url, int width, int height, int corner, int border) {
            this.url = url;
            this.width = width;
            this.height = height;
            this.corner = corner;
            this.border = border;
        }

        @Override
        public Bitmap process(Bitmap bitmap) {
            // ImageUtils does the work in two steps: a square crop first, then the resize with
            // corners and border.
            return ImageUtils.getResizedRoundedCornerWithShadowBitmap(
                    ImageUtils.getCroppedToSquareBitmap(bitmap), width, height, corner, border);
        }

        @Override
        public String getKey() {
            // For example "u" at 100x100 with corner 8 and border 2 gives "u#rounded:100x100,8,2".
            // Two processors with equal parameters share one cache entry.
            return url + "#rounded:" + width + "x" + height + "," + corner + "," + border;
        }
    }

    /**
     * Chosen once in the constructor and never changed; holds one file per URL plus transient .tmp
     * files.
     */
    private final File cacheDir;

    /**
     * Capacity is counted in kilobytes through sizeOf. Plain bitmaps are stored under their URL
     * and processed ones under processor keys.
     */
    private final LruCache<String, Bitmap> memoryCache;

    public ImageDownloader(Context context, String cacheDir) {
        // With a mounted SD card the caller's folder name is used under external storage.
        // Otherwise that name is ignored and a fixed imageCache folder inside the app cache is
        // used.
        File dir = AndroidUtils.hasMountedSD()
                ? new File(Environment.getExternalStorageDirectory(), cacheDir)
                : new File(context.getCacheDir(), "imageCache");
        // If the folder neither exists nor can be created, files go directly into the app cache
        // folder.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            dir = context.getCacheDir();
        }
        this.cacheDir = dir;
        // One eighth of the heap in KB, capped at 16 MB. For example, a 64 MB heap gives 65536 / 8
        // = 8192 KB, while a 256 MB heap would give 32768 but the cap leaves 16384.
        int maxKb = (int) Math.min(Runtime.getRuntime().maxMemory() / 1024 / 8, 16 * 1024);
        memoryCache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Size in KB plus one, so even a tiny bitmap costs at least 1. For example, 400
                // rows of 1600 bytes is 640000 bytes, which is 625 KB, stored as 626.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024 + 1;
            }
        };
    }

    /**
     * With no processor, the plain bitmap is cached and looked up under the URL itself.
     */
    public void download(String url, ImageView imageView) {
        download(url, imageView, null);
    }

    /**
     * Shows the picture in the view, at once from memory, else when it has been loaded. A view
     * that was given another URL in the meantime keeps that one.
     */
    public void download(final String url, final ImageView imageView, final BitmapProcessor processor) {
        // Processed copies are found by the processor key and plain ones by the URL.
        final String key = processor != null ? processor.getKey() : url;
        // The tag is set before either early return. A task still running for an earlier URL then
        // sees the mismatch and leaves the view alone, and a null URL cancels all such pending
        // results.
        imageView.setTag(url);
        // The lookup is skipped for a null URL, because the key would then be null and LruCache
        // rejects null keys.
        Bitmap cached = url != null ? memoryCache.get(key) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // A null URL leaves whatever image the view already shows.
        if (url == null) {
            return;
        }
        // THREAD_POOL_EXECUTOR lets several views load in parallel instead of queuing on
        // AsyncTask's serial default executor.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                // getBitmap also caches the unprocessed bitmap under the URL, so a processed
                // request keeps both copies in memory.
                Bitmap bitmap = getBitmap(url);
                if (bitmap != null && processor != null) {
                    bitmap = processor.process(bitmap);
                    // Processed results live in memory only, while the disk holds just the
                    // original. After eviction the processing runs again from the file.
                    memoryCache.put(key, bitmap);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Runs on the UI thread. The tag check drops a result for a view that has since
                // been given another URL, such as a reused list row.
                if (bitmap != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The picture at the URL, from memory, the cache folder or the network; null when it cannot
     * be had. Blocks: call it off the UI thread.
     */
    public Bitmap getBitmap(String url) {
        if (url == null) {
            return null;
        }
        // Looks in memory by URL only, so this method never returns a processed copy.
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        // The MD5 hex name gives every URL a fixed-length file name of 32 characters.
        File file = new File(cacheDir, fileName(url));
        try {
            // An existing file is decoded as is; it is fetched again only after it has been
            // deleted below.
            if (!file.exists()) {
                fetch(url, file);
            }
            bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap != null) {
                memoryCache.put(url, bitmap);
            } else {
                // A file that will not decode is removed, so the next call downloads it again
                // rather than failing on it every time.
                file.delete();
            }
        } catch (IOException e) {
            logger.debug("cannot load " + url + ": " + e);
            file.delete();
        }
        // Null when the fetch threw or decoding failed; callers must expect it.
        return bitmap;
    }

    /**
     * Writes the body to a .tmp sibling and renames it to the real name only after every byte is
     * written. A broken transfer therefore never leaves a short file that getBitmap would decode
     * as is.
     */
    private static void fetch(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Allows 30 seconds for the connect and 30 seconds for each read.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        File tmp = new File(file.getPath() + ".tmp");
        try {
            // Any status other than 200 is a failure, and the body is then not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream; the > 0 test ends the loop then.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The output is closed before the rename, so all bytes have reached the file
                // first.
                out.close();
                in.close();
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            // After a successful rename tmp no longer exists and this does nothing; after a
            // failure it removes the partial download.
            tmp.delete();
            connection.disconnect();
        }
    }

    private static String fileName(String url) {
        try {
            // The 16 digest bytes become 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros, so 0x0a gives "0a". Negative bytes also print as two
                // digits, so -1 gives "ff".
                name.append(String.format("%02x", b));
            }
            return name.toString();
        } catch (Exception e) {
            // If MD5 or UTF-8 is unavailable, the fallback name is the decimal String hash, which
            // may carry a minus sign.
            return String.valueOf(url.hashCode());
        }
    }
}
