/*
 * Decodes each image path into a Bitmap in doInBackground and hands the whole list to the listener
 * in onPostExecute.
 */
package com.meldarix.app.client.property.https.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

public class BitmapWorkerTask extends AsyncTask<Object, Object, List<Bitmap>>{
    private List<String> imagePaths;
    private OnBitmapLoadListener onBitmapLoadListener;

    public BitmapWorkerTask(List<String> imagePaths,OnBitmapLoadListener onBitmapLoadListener){
        this.imagePaths = imagePaths;
        this.onBitmapLoadListener = onBitmapLoadListener;
    }

    @Override
    protected List<Bitmap> doInBackground(Object... params) {
        List<Bitmap> bitmapList = new ArrayList<>();
        for(String path:imagePaths){
            // BitmapFactory returns null for a file it cannot decode, so the list keeps one entry
            // per path, in the same order.
            bitmapList.add(BitmapFactory.decodeFile(path));
        }
        return bitmapList;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(List<Bitmap> bitmapList) {
        super.onPostExecute(bitmapList);
        // The listener given to the constructor is called with no null check.
        onBitmapLoadListener.onComplete(bitmapList);
    }

    public static interface OnBitmapLoadListener{
        public void onComplete(List<Bitmap> bitmapList);
    }
}
