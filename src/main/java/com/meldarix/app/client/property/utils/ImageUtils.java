/*
 * Provides bitmap helpers: a size-aware LRU cache, memory-bounded decoding from a content uri or a
 * file path, and display through the Universal Image Loader that also fills a cache. Both decode
 * paths run in two passes, first reading only the bounds, then choosing a power-of-two sample
 * through sampleSize, then decoding for real. FileUtils relies on decodeFile for its compressed
 * and thumbnail copies.
 */
package com.meldarix.app.client.property.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /** A bitmap cache whose size, like maxSize, counts kilobytes. */
    public static LruCache<String, Bitmap> bitmapCache(int kilobytes) {
        // The capacity passed in must be in kilobytes, because sizeOf reports entries in
        // kilobytes.
        return new LruCache<String, Bitmap>(kilobytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // A 1000x1000 ARGB_8888 bitmap is 4,000,000 bytes and counts as 3906.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static void showLocalImage(ImageView imageView, String path) {
        // Decodes at full size with no sampling; if decoding fails, the view gets a null bitmap
        // and shows nothing.
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    }

    /**
     * Decodes the picture at uri, scaled down by a power of two while its longer side stays at
     * least size.
     */
    public static Bitmap getThumbnail(Context context, Uri uri, int size) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        // The stream is opened a second time below because the bounds pass uses up the first one.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = sampleSize(options, size);
        // Must be reset, or the second pass would again return no bitmap.
        options.inJustDecodeBounds = false;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    static Bitmap decodeFile(String path, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // As in getThumbnail, the sample is chosen from the bounds pass. If the file is not a
        // picture, both passes fail and the result is null.
        options.inSampleSize = sampleSize(options, size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sampleSize(BitmapFactory.Options options, int size) {
        int longSide = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        // The sample doubles while the longer side would still be at least size after halving. For
        // 4000 pixels and size 1000 the sample goes 1, 2, 4 and stops, because 4000/8 is below
        // 1000. A size of 0 or less keeps 1, meaning full size.
        while (size > 0 && longSide / (sample * 2) >= size) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * Shows the image at path and keeps the loaded bitmap in cache under the same path.
     */
    public static void loadImage(final LruCache<String, Bitmap> cache, ImageLoader imageLoader, DisplayImageOptions options, ImageView imageView, String path) {
        imageLoader.displayImage(path, imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null) {
                    // The bitmap is stored under the uri the loader reports, and failed loads are
                    // never cached.
                    cache.put(imageUri, loadedImage);
                }
            }
        });
    }
}
