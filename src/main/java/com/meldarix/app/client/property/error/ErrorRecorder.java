/*
 * Handles a crash or shutdown by optionally notifying the user and then closing every activity
 * through BaseActivity.finishAll. The constructors set the upload URL, which defaults to
 * Urls.BASE_URL plus a fixed path, and an optional error. upload checks connectivity first. Only
 * when an error exists and the network is up does it show a toast, build the report fields and
 * wait one second. In every branch, finishAll runs at the end.
 */
package com.meldarix.app.client.property.error;

import com.meldarix.app.client.property.https.Urls;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Toast;

import com.meldarix.app.client.property.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class ErrorRecorder {
    private String uploadUrl;
    private Error error = null;

    public ErrorRecorder() {
        this.uploadUrl = Urls.BASE_URL + "exception/add.json";
    }

    public ErrorRecorder(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public ErrorRecorder(String uploadUrl, Error error) {
        this.uploadUrl = uploadUrl;
        this.error = error;
    }

    public ErrorRecorder(Error error) {
        // this() sets the default URL before the error is stored.
        this();
        this.error = error;
    }

    public void upload(final Context context) {
        boolean isActive = isActive(context);
        if (error != null && isActive) {
            new Thread() {
                public void run() {
                    // Toast needs a Looper on its thread, so this worker prepares one and then
                    // loops so the toast's messages are handled.
                    Looper.prepare();
                    Toast.makeText(context, "非常抱歉，程序出错啦。", 2000).show();
                    Looper.loop();
                }
            }.start();
            //上传
            submit(error);
            try {
                // Blocks the calling thread for 1000 ms, giving the toast time to appear before
                // activities close.
                Thread.sleep(1l * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Reached in all three branches, so closing activities does not depend on the error or
            // the network.
            BaseActivity.finishAll();
        } else if (error != null && !isActive) {
            BaseActivity.finishAll();
        } else {
            BaseActivity.finishAll();
        }
    }

    private void submit(Error error) {
        // Collects the error's source, mobile and content values as form pairs.
        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<BasicNameValuePair>();
        basicNameValuePairs.add(new BasicNameValuePair("source", error.getSource()));
        basicNameValuePairs.add(new BasicNameValuePair("mobile", error.getMobile()));
        basicNameValuePairs.add(new BasicNameValuePair("content", error.getContent()));
        // TODO: 上报错误
    }

    private boolean isActive(Context context) {
        // Returns true only when an active network exists, reports connected and has state
        // CONNECTED. Any exception, such as a null service, yields false.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
