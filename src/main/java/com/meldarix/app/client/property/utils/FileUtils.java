/*
 * Handles the app's file work: making picture files, writing bitmaps as JPEG, downscaling pictures
 * into the cache dir, querying the media store for image paths, and a small JSON cache. Every
 * location comes from PropertyApplication.context, so that context must be set before this class
 * is first touched. The picture helpers pass through ImageUtils.decodeFile for memory-bounded
 * decoding and share writeBitmap for output. Cached JSON is written by writeJson, read by
 * getLocalJson and wiped by clearCachedJson, while bundled assets act as the fallback content.
 */
package com.meldarix.app.client.property.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.meldarix.app.client.property.PropertyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Pictures live in the app's external pictures folder, cached JSON in files/json; a JSON file
 * that was never cached is read from the asset of the same name.
 */
public class FileUtils {
    /**
     * Computed once when the class loads, so it always points into the pictures folder as resolved
     * at that moment.
     */
    public static final String LOCAL_AVATAR = new File(pictureDir(), "avatar.jpg").getAbsolutePath();

    private static File pictureDir() {
        return PropertyApplication.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    private static File jsonFile(String fileName) {
        // Lives under internal storage, not the external pictures folder.
        return new File(new File(PropertyApplication.context.getFilesDir(), "json"), fileName);
    }

    public static File createImageFile() throws IOException {
        File dir = pictureDir();
        // The folder may not exist yet, and createTempFile needs it.
        dir.mkdirs();
        // createTempFile adds a unique part between prefix and suffix, so two calls in the same
        // millisecond still get different files.
        return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
    }

    public static File createTempFile() {
        // Returns null instead of throwing when external storage is not mounted, so callers must
        // check for null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        try {
            return createImageFile();
        } catch (IOException e) {
            // A creation failure also yields null.
            return null;
        }
    }

    public static File convertBitmapToFile(Context context, Bitmap bitmap) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // The nanoTime-based name keeps files made in quick succession apart.
        return convertBitmapToFile(context, bitmap, new File(dir, "IMG_" + System.nanoTime() + ".jpg"));
    }

    public static File convertBitmapToFile(Context context, Bitmap bitmap, File file) {
        // Written at full JPEG quality; the same file object is returned even if writing failed.
        writeBitmap(bitmap, file, 100);
        return file;
    }

    private static void writeBitmap(Bitmap bitmap, File file, int quality) {
        try (OutputStream out = new FileOutputStream(file)) {
            // Any IOException is only printed, so a failed write can leave an empty or partial
            // file behind with no sign to the caller.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a JPEG copy whose longer side is at most longSide, or the file itself if it is no
     * picture.
     */
    public static File compressPicture(File file, int longSide) {
        // Decoding already subsamples by a power of two, leaving the longer side between longSide
        // and about twice that, which keeps memory bounded before the exact resize below.
        Bitmap bitmap = ImageUtils.decodeFile(file.getAbsolutePath(), longSide);
        if (bitmap == null) {
            return file;
        }
        // This finishes the resize exactly. For a 3000x2000 picture and longSide 1000, decoding at
        // sample 2 gives 1500x1000, the scale is 1000/1500, and the result is 1000x667.
        float scale = (float) longSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Only shrinks; a picture already within longSide keeps its size but is still re-encoded.
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        // The copy goes into the cache dir under a unique name; nothing here deletes it, so the
        // caller or the system's cache cleanup must.
        File out = new File(PropertyApplication.context.getCacheDir(), "compressed_" + System.nanoTime() + ".jpg");
        writeBitmap(bitmap, out, 85);
        return out;
    }

    public static String thumbnailPicture(Context context, String path, int size) {
        // Only power-of-two subsampling is done, with no exact scale, so the longer side stays
        // between size and about twice size.
        Bitmap bitmap = ImageUtils.decodeFile(path, size);
        if (bitmap == null) {
            return null;
        }
        // Quality 80 is lower than the 85 used for compressed copies.
        File out = new File(context.getCacheDir(), "thumbnail_" + System.nanoTime() + ".jpg");
        writeBitmap(bitmap, out, 80);
        return out.getAbsolutePath();
    }

    public static String getRealPathFromURI(Context context, Uri uri) {
        String path = null;
        // Asks only for the DATA column, the file-path column of the media store.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor != null) {
            // An empty result leaves path null.
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            cursor.close();
        }
        return path;
    }

    public static List<String> getPicturePaths(Context context) {
        List<String> paths = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        return paths;
    }

    public static void writeJson(String json, String fileName) {
        File file = jsonFile(fileName);
        // Creates the json folder, which clearCachedJson may have deleted.
        file.getParentFile().mkdirs();
        try {
            // Any existing file is overwritten with the whole new text.
            writeByteArrayToFile(file, json.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getLocalJson(String fileName) {
        File file = jsonFile(fileName);
        // A name that was never cached falls back to the bundled asset; if that is missing too,
        // the result is null.
        if (!file.exists()) {
            return getAssetText(PropertyApplication.context, fileName);
        }
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        } catch (IOException e) {
            // A read failure on a cached file returns null and does not fall back to the asset.
            return null;
        }
    }

    public static void clearCachedJson() {
        // A File with an empty child name resolves to the json folder itself, so this deletes the
        // folder and everything in it.
        delete(jsonFile(""));
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and just deletes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children are deleted first because a folder can only be deleted once it is empty.
        file.delete();
    }

    public static String getAssetText(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeByteArrayToFile(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // Replaces any existing content; the stream is closed even if write throws, and the
            // exception still reaches the caller.
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The bytes are decoded only after all are read, so a UTF-8 character split across two
        // 4096-byte reads stays intact.
        return out.toString("UTF-8");
    }
}
