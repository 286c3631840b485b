/*
 * Runs one HTTP POST as a task and hands the decoded HttpModel subclass to a callback. Callers
 * usually assemble it with Builder, which collects the URL, form pairs, files, token and cache
 * flags. doInBackground produces one of three results: a model read from a local JSON file when
 * localCache is set, a network-error model when there is no connection, or the result of
 * CustomHttpClient.post. onPostExecute then either broadcasts TOKEN_INVALID or passes the model to
 * OnResponse.handle, so the callback never receives a model that reports an invalid token.
 */
package com.meldarix.app.client.property.https.task;

import android.content.Intent;

import com.meldarix.app.client.property.Constant;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.https.CustomHttpClient;
import com.meldarix.app.client.property.https.HttpModel;
import com.meldarix.app.client.property.utils.ConnectUtil;
import com.meldarix.app.client.property.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class SubmissionTask<T extends HttpModel> extends AsyncTask<Object, Integer, T> {

    private BaseActivity activity;
    private String url;
    private List<BasicNameValuePair> nameValuePairs;
    private boolean needToken;
    private boolean needCache;
    /**
     * When true, doInBackground skips both the connectivity check and the network request.
     */
    private boolean localCache;
    private List<File> files;
    private OnResponse<T> onResponse;
    private Class<T> aClass;
    /**
     * Overrides the JSON file name otherwise derived from aClass, for both the local mock read and
     * the cache name passed to post.
     */
    private String localJsonFileName;

    /**
     * Builder.build calls this constructor and then overwrites localCache and localJsonFileName,
     * so localCache false here is only a default.
     */
    public SubmissionTask(BaseActivity activity, String url, Class<T> aClass, List<BasicNameValuePair> nameValuePairs, List<File> files, OnResponse<T> onResponse, boolean needToken, boolean needCache) {
        this.activity = activity;
        this.url = url;
        this.aClass = aClass;
        this.nameValuePairs = nameValuePairs;
        this.files = files;
        this.onResponse = onResponse;
        this.needToken = needToken;
        this.needCache = needCache;
        this.localCache = false;
    }

    /**
     * Same as the eight-argument form, with needCache fixed to false.
     */
    public SubmissionTask(BaseActivity activity, String url, Class<T> aClass, List<BasicNameValuePair> nameValuePairs, List<File> files, OnResponse<T> onResponse, boolean needToken) {
        this.activity = activity;
        this.url = url;
        this.aClass = aClass;
        this.nameValuePairs = nameValuePairs;
        this.files = files;
        this.onResponse = onResponse;
        this.needToken = needToken;
        this.localCache = false;
        needCache = false;
    }

    /**
     * Mock-only task: url, pairs and files stay null, and localCache sends doInBackground straight
     * to CustomHttpClient.mock.
     */
    public SubmissionTask(Class<T> aClass, OnResponse<T> onResponse) {
        this.aClass = aClass;
        this.onResponse = onResponse;
        localCache = true;
    }

    public SubmissionTask() {
    }

    public void setLocalJsonFileName(String localJsonFileName) {
        this.localJsonFileName = localJsonFileName;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(T t) {
        super.onPostExecute(t);
        // A token-invalid result goes to an app-wide broadcast instead of the callback, so
        // onResponse is not invoked for it.
        if (t.tokenInvalid()) {
            Intent intent = new Intent(Constant.Action.TOKEN_INVALID);
            PropertyApplication.context.sendBroadcast(intent);
        } else {
            onResponse.handle(t);
        }
    }

    @Override
    protected T doInBackground(Object... params) {
        if (localCache) {
            String fileName = StringUtils.hasText(localJsonFileName) ? localJsonFileName : StringUtils.getJsonFileName(aClass);
            return CustomHttpClient.mock(aClass, fileName);
        }

        // Without an active connection the request is skipped and HttpModel.getNetworkError
        // supplies the result.
        if (!ConnectUtil.isActive(PropertyApplication.context)) {
            return HttpModel.getNetworkError(aClass);
        }

        // For example, with no setCacheJsonFileName call the name comes from
        // StringUtils.getJsonFileName(aClass).
        String cacheFileName = StringUtils.hasText(localJsonFileName) ? localJsonFileName : StringUtils.getJsonFileName(aClass);
        return CustomHttpClient.post(url, aClass, nameValuePairs, files, needToken, needCache, cacheFileName);
    }

    public interface OnResponse<T extends HttpModel> {
        void handle(T t);
    }

    public static class Builder<T extends HttpModel> {

        private BaseActivity activity;
        private String url;
        private Class<T> aClass;
        private List<BasicNameValuePair> params;
        private List<File> files;
        /**
         * needToken defaults to true unless setNeedToken(false) is called.
         */
        private boolean isNeedToken = true;
        private boolean needCache;
        private boolean localCache;
        private String cacheJsonFileName;
        private OnResponse<T> onResponse;

        public Builder(BaseActivity activity) {
            this.activity = activity;
            params = new ArrayList<>();
        }

        public Builder<T> setClass(Class<T> aClass) {
            this.aClass = aClass;
            return this;
        }

        public Builder<T> setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * Appends rather than replaces, so repeated calls with the same key add duplicate pairs,
         * kept in call order.
         */
        public Builder<T> setParams(String key, String value) {
            params.add(new BasicNameValuePair(key, value));
            return this;
        }

        public Builder<T> setFiles(List<File> files) {
            this.files = files;
            return this;
        }

        public Builder<T> setNeedToken(boolean isNeedToken) {
            this.isNeedToken = isNeedToken;
            return this;
        }

        public Builder<T> setNeedCache(boolean needCache) {
            this.needCache = needCache;
            return this;
        }

        public Builder<T> setOnResponse(OnResponse<T> onResponse) {
            this.onResponse = onResponse;
            return this;
        }

        public Builder<T> setCacheJsonFileName(String cacheJsonFileName) {
            this.cacheJsonFileName = cacheJsonFileName;
            return this;
        }

        public Builder<T> setLocalCache(boolean useLocalCache) {
            this.localCache = useLocalCache;
            return this;
        }

        /**
         * Fields that were never set stay null or false; aClass and onResponse are used by every
         * path of the task, so both should be set.
         */
        public SubmissionTask<T> build() {
            final SubmissionTask<T> submissionTask = new SubmissionTask<>(activity, url, aClass, params, files, onResponse, isNeedToken, needCache);
            submissionTask.localJsonFileName = cacheJsonFileName;
            submissionTask.localCache = localCache;
            return submissionTask;
        }

    }
}
