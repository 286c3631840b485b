/*
 * Wraps every reply as a code, a message and typed data. isOK, isError and isDataReturned classify
 * it, and the two static factories build local replies of a concrete subclass for a network
 * failure or empty content.
 */
package com.meldarix.app.client.property.https;

import com.meldarix.app.client.property.PropertyApplication;
import com.meldarix.app.client.property.R;

import java.util.Collection;

/**
 * Every server reply: {code, message, data}. "200" is OK, "401" an invalid token, and "204" a
 * local read that found nothing, which is neither OK nor an error.
 */
public class HttpModel<T> {
    private static final String OK = "200";
    private static final String CONTENT_EMPTY = "204";
    private static final String TOKEN_INVALID = "401";

    private String code;
    private String message;
    private T data;

    public boolean isOK() {
        return OK.equals(code);
    }

    public boolean isError() {
        // Any code other than "200" and "204" counts as an error, including the "500" from
        // getNetworkError and "401".
        return !isOK() && !CONTENT_EMPTY.equals(code);
    }

    public boolean isDataReturned() {
        // An empty collection counts as no data, so a list reply with zero items gives false,
        // while any non-null value that is not a Collection gives true.
        return isOK() && data != null && !(data instanceof Collection && ((Collection) data).isEmpty());
    }

    public boolean tokenInvalid() {
        return TOKEN_INVALID.equals(code);
    }

    public static <T extends HttpModel> T getNetworkError(Class<T> aClass) {
        return create(aClass, "500", R.string.error_network);
    }

    public static <T extends HttpModel> T getContentEmpty(Class<T> aClass) {
        return create(aClass, CONTENT_EMPTY, R.string.toast_content_empty);
    }

    private static <T extends HttpModel> T create(Class<T> aClass, String code, int messageRid) {
        try {
            // newInstance needs an accessible no-argument constructor; any failure here is
            // rethrown unchecked, carrying the class name.
            T t = aClass.newInstance();
            t.setCode(code);
            // Reads a static application context, so this must run only after that context has
            // been set.
            t.setMessage(PropertyApplication.context.getString(messageRid));
            return t;
        } catch (Exception e) {
            throw new IllegalArgumentException(aClass.getName(), e);
        }
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
