/*
 * Adapts HttpCallback to RequestCallback: a body passes straight to onResult, and every HTTP
 * failure becomes onError with code 101 and the task's error message.
 */
package app.box.ui;

import app.box.net.HttpCallback;

public   class ResponseForwarder implements  HttpCallback {

    public final RequestCallback callback;
    public ResponseForwarder(AppApi instance, RequestCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onSuccess(String result) {
        callback.onResult(result);
    }

    @Override
    public void onFailure(String result) {
        callback.onError(101,result);
    }
}
