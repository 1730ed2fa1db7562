/*
 * Loads ad images into ImageViews through a file cache plus an in-memory map. loadImage tags the
 * view with its URL and queues a BitmapLoadTask on a one-thread executor. That task shows a bitmap
 * already in memory, decodes the cached file, or queues an urgent ImageDownloadTask on a
 * two-thread executor. After a successful download, the file is decoded as well. Bitmaps are
 * applied on the UI thread only while the view's tag still equals the URL, so a reused view never
 * shows an earlier request's image.
 */
package com.pelvorix.android.ads;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvorix.android.StoragePaths;
import com.pelvorix.android.tools.AppUtils;
import com.pelvorix.android.util.BitmapDecoder;
import com.pelvorix.android.util.DownloadManager;

import java.io.File;
import java.util.HashMap;

public class ImageLoader {

    /**
     * TaskExecutor(int) sets the thread cap, so downloads run on up to two threads while decoding
     * runs on at most one.
     */
    static TaskExecutor downloadExecutor = new TaskExecutor(2);
    static TaskExecutor loadExecutor = new TaskExecutor(1);
    /**
     * Keyed by cache file path and shared by all load tasks. Access is guarded by locking on the
     * map itself, and entries are only ever added.
     */
    private static HashMap<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();

    /**
     * The tag is set before queueing. A later loadImage call with another URL on the same view
     * therefore makes this earlier result be dropped in showBitmap.
     */
    public static void loadImage(ImageView view, String url) {
        view.setTag(url);
        String path = cachePath(url);
        loadExecutor.submit(new BitmapLoadTask(view, path, url));
    }

    public static void submitDownload(ImageDownloadTask task, boolean urgent) {
        downloadExecutor.submitWithPriority(task, urgent);
    }


    /**
     * The file is named by the URL's hashCode, so two URLs with equal hash codes share one cache
     * file.
     */
    private static String cachePath(String url) {
        return StoragePaths.pelvorixDir + "/cache/cards/" + url.hashCode();
    }

    static class BitmapLoadTask extends TaskExecutor.Task {
        ImageView view;
        String path;
        String url;


        BitmapLoadTask(ImageView v, String filePath, String url) {
            view = v;
            path = filePath;
            this.url = url;
        }

        /**
         * Checks memory first, then disk, then the network. The download callback runs on the
         * download thread, so after a download the decode happens there, not on the load thread.
         */
        @Override
        public void execute(TaskExecutor.TaskListener listener) {
            if (getCachedBitmap(path) != null) {
                showBitmap(getCachedBitmap(path));
                return;
            }
            File file = new File(path);
            if (file.exists()) {
                loadBitmap();
            } else {
                ImageDownloadTask task = new ImageDownloadTask(url, new DownloadCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            loadBitmap();
                        }
                    }
                });
                submitDownload(task, true);
            }
        }

        /**
         * Memory is checked again because another task may have cached the same path in the
         * meantime. A decode that returns null shows nothing and caches nothing.
         */
        void loadBitmap() {
            Bitmap bitmap = getCachedBitmap(path);
            if (bitmap == null) {
                bitmap = BitmapDecoder.decode(path);
            }
            if (bitmap != null) {
                showBitmap(bitmap);
                putCachedBitmap(path, bitmap);
            }
        }

        /**
         * Width comes from the layout params, or from the measured size when either param is not
         * positive (for example MATCH_PARENT or WRAP_CONTENT). Height is set to keep the bitmap's
         * aspect ratio: a width of 600 with a 1200x600 bitmap gives 600/1200*600 = 300. When no
         * positive size is known, the bitmap is set without resizing. Any exception, such as null
         * params, is swallowed.
         */
        void showBitmap(final Bitmap bitmap) {
            AppUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (url.equals(view.getTag())) {
                            ViewGroup.LayoutParams params = view.getLayoutParams();
                            int w = params.width;
                            int h = params.height;
                            if (w <= 0 || h <= 0) {
                                w = view.getWidth();
                                h = view.getHeight();
                            }
                            if (w > 0 && h > 0) {
                                h = (int) ((float) bitmap.getHeight()
                                        / bitmap.getWidth() * w);
                                params.width = w;
                                params.height = h;
                                view.setLayoutParams(params);
                                Log.d("EEE", "bindImage:" + params.width + "x" + params.height + "(" + bitmap.getWidth() + ":" + bitmap.getHeight());
                            } else {
                                Log.d("EEE", "not adjust image size : " + params.width + "x" + params.height + "(" + view.getWidth() + ":" + view.getHeight());
                            }
                            view.setImageBitmap(bitmap);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        }

        public Bitmap getCachedBitmap(String path) {
            synchronized (memoryCache) {
                return memoryCache.get(path);
            }
        }

        public void putCachedBitmap(String path, Bitmap bitmap) {
            Log.d("EEE", "addBitmapToMemoryCache");
            synchronized (memoryCache) {
                memoryCache.put(path, bitmap);
            }
        }

    }

    static class ImageDownloadTask extends TaskExecutor.Task {

        String url;
        DownloadCallback callback;

        ImageDownloadTask(String url, DownloadCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        /**
         * Makes up to three attempts: a false result retries and an exception stops the loop. The
         * callback always gets the final result, and its own exceptions are printed.
         */
        @Override
        public void execute(TaskExecutor.TaskListener listener) {
            boolean result = false;

            for (int i = 0; i < 3; i++) {
                result = false;
                try {
                    result = download();
                } catch (Exception e) {
                    break;
                }

                if (!result) {
                    // download failed
                } else {
                    break;
                }
            }

            try {
                if (callback != null) {
                    callback.onResult(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes to path plus ".download" and renames it onto the cache path, so the loader never
         * finds a partly written file there. finished is read as soon as start returns, so success
         * requires onFinished to have fired before then. If an old file cannot be deleted, the
         * temporary file is removed and the result is false.
         */
        boolean download() {
            boolean result = false;
            try {
                String path = cachePath(url);
                String tempPath = path + ".download";

                DownloadManager downloader = new DownloadManager(url);
                DownloadListener listener = new DownloadListener();
                downloader.setTargetPath(tempPath);
                downloader.setListener(listener);

                downloader.start();
                if (listener.finished) {
                    File file = new File(path);
                    if (file.exists() && !file.delete()) {
                        new File(tempPath).delete();
                    } else {
                        result = new File(tempPath).renameTo(file);
                    }
                }
            } catch (Exception e) {
                // failed
            }
            return result;
        }
    }

    static class DownloadListener implements DownloadManager.ProgressListener {

        /**
         * Set only by onFinished; errors and progress leave it false.
         */
        boolean finished = false;

        @Override
        public void onError(Object caller, Throwable throwable) {
        }

        @Override
        public void onProgress(Object caller, long total, long finished) {
        }

        @Override
        public void onStarted(Object caller) {
        }

        @Override
        public void onFinished(Object caller) {
            finished = true;
        }
    }

    interface DownloadCallback {
        void onResult(boolean result);
    }

}
