/*
 * Receives the result of AppApi.requestVersion: the response body, or an error code with a
 * message.
 */
package app.box.ui;

public interface RequestCallback {
    void onResult(String result);

    void onError(int code, String message);
}
