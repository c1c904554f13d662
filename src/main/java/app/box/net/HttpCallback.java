/*
 * Receives the outcome of an HttpTask: either the response body or an error message.
 */
package app.box.net;

public interface HttpCallback {
    void onSuccess(String result);

    void onFailure(String error);
}
