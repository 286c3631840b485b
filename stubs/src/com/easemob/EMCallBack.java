// Stand-in for the easemob chat SDK: callback of an asynchronous chat operation.
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
