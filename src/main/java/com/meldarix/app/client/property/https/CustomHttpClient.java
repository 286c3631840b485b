/*
 * Sends form or multipart POST requests and turns each JSON reply into an HttpModel subtype,
 * returning a model instead of throwing. The long post overload builds the body, adds token,
 * cookie and app headers, runs the request on a fresh client, and then either parses a 200 body or
 * records the status as an error. One static session cookie is shared by all calls: it is captured
 * from Set-Cookie, replayed as Cookie, and dropped on any failure or by clearCurrentSession. mock
 * builds the same kind of model from a local JSON file without any network.
 */
package com.meldarix.app.client.property.https;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.meldarix.app.client.property.Authentication;
import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.utils.FileUtils;
import com.meldarix.app.client.property.utils.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CustomHttpClient {
    /**
     * Both messages are read from resources when the class loads, so PropertyApplication.context
     * must already be set before anything in this class is used.
     */
    static final String SERVER_ERROR =
            PropertyApplication.context.getString(R.string.error_server);
    static final String NETWORK_ERROR =
            PropertyApplication.context.getString(R.string.error_network);
    /**
     * Holds the raw first Set-Cookie value from the latest response; it is static, so every
     * request in the process sends the same session.
     */
    private static String currentSession;
    private static final HttpClient httpClient = getNewHttpClient();

    public static void clearCurrentSession() {
        currentSession = null;
    }
    /**
     * get a custom http client
     * @return http client
     */
    private static HttpClient getNewHttpClient() {
        // Each client connects within 10 seconds, waits up to 30 seconds for data, follows
        // redirects and sends "Android" as its user agent.
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        HttpClientParams.setRedirecting(httpParams, true);
        HttpProtocolParams.setUserAgent(httpParams, "Android");
        return new DefaultHttpClient(httpParams);
    }


    public static <T extends HttpModel> T post(String url, Class<T> aClass,
                                               List<BasicNameValuePair> basicNameValuePairs) {
        // Short form with a form-encoded body, the token header on, no files and no caching.
        return post(url, aClass, basicNameValuePairs, null, true, false, null);
    }

    public static <T extends HttpModel> T post(String url, Class<T> aClass,
                                               List<BasicNameValuePair> basicNameValuePairs,
                                               List<File> fileList,
                                               boolean needToken, boolean needCache,
                                               String cacheJsonFileName) {
        // Starts as code "500" with the network-error message, which is what the caller gets if
        // anything below throws before t is reassigned.
        T t = createDefault(aClass);
        HttpPost httpPost = new HttpPost(url);
        if (needToken) {
            setTokenHeader(httpPost);
        }
        // This local client hides the static field; a new one is made per call and shut down in
        // the finally block, so no connection outlives the request.
        HttpClient httpClient = getNewHttpClient();

        try {
            HttpEntity entity;
            if (fileList == null || fileList.isEmpty()) {
                // Without files the pairs go out as a UTF-8 url-encoded form, and null pairs give
                // an empty body rather than a failure.
                entity = new UrlEncodedFormEntity(basicNameValuePairs == null ? Collections.<BasicNameValuePair>emptyList() : basicNameValuePairs, "UTF-8");
            } else {
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                for (File file : fileList) {
                    if (file.exists()) {
                        // Every existing file goes under the same part name "file" and missing
                        // files are skipped silently, so a list of only missing files still sends
                        // a multipart body holding just the text fields.
                        builder.addPart("file", new FileBody(file));
                    }
                }
                ContentType contentType = ContentType.create(HTTP.PLAIN_TEXT_TYPE, HTTP.UTF_8);
                if (basicNameValuePairs != null && basicNameValuePairs.size() > 0) {
                    for (BasicNameValuePair basicNameValuePair : basicNameValuePairs) {
                        builder.addPart(basicNameValuePair.getName(), new StringBody(basicNameValuePair.getValue(), contentType));
                    }
                }
                entity = builder.build();
            }

            httpPost.setEntity(entity);
            if(currentSession != null){
                httpPost.addHeader(new BasicHeader("Cookie", currentSession));
                Log.d("response", "Cookie:");
            }
            if(PropertyApplication.instance != null) {
                httpPost.addHeader(new BasicHeader("version", PropertyApplication.instance.getVersionName()));
                httpPost.addHeader(new BasicHeader("channel", PropertyApplication.instance.getChannel()));
            }
            HttpResponse httpResponse = httpClient.execute(httpPost);
            Header[] headers = httpResponse.getHeaders("Set-Cookie");
            if(headers != null && headers.length > 0) {
                // Only the first Set-Cookie value is kept, and it replaces the previous session.
                currentSession = headers[0].getValue();
            }
            int status = httpResponse.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                String json = EntityUtils.toString(httpResponse.getEntity());
                // Only the exact compact form "data":"" is rewritten, so an empty string there
                // reaches the parser as null.
                json = json.replaceAll("\"data\":\"\"", "\"data\":null");
                Log.d("response", url + " : " + json);
                t = JSONObject.parseObject(json, aClass);
                if (needCache) {
                    // The raw reply is cached only when caching was asked for, the parsed model
                    // reports OK and a file name is given.
                    if (t.isOK() && StringUtils.hasText(cacheJsonFileName)) {
                        FileUtils.writeJson(json, cacheJsonFileName);
                    }
                }
            }else{
                // The body of a non-200 reply is not read; for example a 404 gives code "404" with
                // the server-error message.
                t = aClass.newInstance();
                t.setCode(String.valueOf(status));
                t.setMessage(SERVER_ERROR);
            }
        } catch (Exception e) {
            // Any failure, including a parse error, drops the session so the next request goes
            // without a Cookie; t keeps whatever it held at that point, usually the network-error
            // default.
            currentSession = null;
            Log.d("debug", url + " : json post io exception");
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return t;
    }

    private static <T extends HttpModel> T createDefault(Class<T> aClass){
        try {
            T t =aClass.newInstance();
            t.setCode("500");
            t.setMessage(NETWORK_ERROR);
            return t;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only when the model class can't be instantiated, and post then starts from null.
        return null;
    }

    /**
     * setHeader replaces any Token header already on the request, and with no authentication no
     * Token header is sent.
     */
    private static void setTokenHeader(HttpRequestBase httpRequestBase){
        Authentication authentication = PropertyApplication.authentication;
        if(authentication != null){
            httpRequestBase.setHeader(new BasicHeader("Token", authentication.getToken()));
        }
    }

    //build a response from a locally stored json file
    public static <T extends HttpModel> T mock(Class<T> tClass, String fileName){
        // No network or session is involved, and an empty or missing file gives
        // HttpModel.getContentEmpty instead of a parse.
        String json = FileUtils.getLocalJson(fileName);
        T t;
        if(!StringUtils.hasText(json)){
            t = HttpModel.getContentEmpty(tClass);
        }else{
            t = JSONObject.parseObject(json, tClass);
        }
        return t;
    }
}
