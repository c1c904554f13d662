/*
 * Runs one HTTP GET off the main thread and reports the result through an HttpCallback.
 * doInBackground returns either the body text or null, and before returning null it stores a
 * reason in errorMsg. onPostExecute then passes that reason to onFailure, so a non-null result
 * always means success. errorMsg is written on the worker thread and read afterwards on the UI
 * thread.
 */
package app.box.net;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTask extends AsyncTask<Void, Void, String> {
    public String url;
    public HttpCallback callback;
    public String errorMsg;


    public HttpTask(String url, HttpCallback callback) {
        this.errorMsg = "";
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void onPostExecute(String result) {
        super.onPostExecute(result);

        Log.i("AppBox", "onPostExecute ,result=" + result);
        // Null is the only failure signal; an empty body also lands here, because doInBackground
        // turns it into null.
        if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onFailure(errorMsg);
        }

    }

    @Override
    public String doInBackground(Void... urls) {
        HttpURLConnection con = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(this.url);
            // HTTPS connections use the platform's default certificate and hostname checks
            con = (HttpURLConnection) url.openConnection();

            con.setRequestMethod("GET");
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);

            con.setRequestProperty("origin", "AppBox-HTTP");
            con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            con.setRequestProperty("User-agent", "AppBox-HTTP");
            con.connect();
            Log.d("AppBox", " Request HTTP-data - " + con.getURL());
            int code = con.getResponseCode();
            // Any status other than 200 counts as failure, including other 2xx codes such as 204.
            if (code != 200) {

                Log.e("AppBox", "connect response code = " + code);
                this.errorMsg = "response error";
                return null;
            } else {

                InputStream stream = con.getInputStream();
                StringBuffer buffer = new StringBuffer();
                if (stream == null) {
                    Log.e("AppBox", "input stream =nulll  = " + code);
                    this.errorMsg = "input stream =null ";
                    return null;
                } else {
                    // The InputStreamReader gets no charset, so it decodes with the platform
                    // default; readLine strips line breaks, so a body of "a\nb" comes back as
                    // "ab".
                    reader = new BufferedReader(new InputStreamReader(stream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    if (buffer.length() == 0) {
                        Log.e("AppBox", "response  length = 0   , response code =" + code);
                        this.errorMsg = "buffer .length  =0 ";
                        return null;
                    } else {
                        return buffer.toString();
                    }
                }
            }
        } catch (Exception e) {
            // Malformed URLs, connect or read timeouts after 10 seconds and stream errors all end
            // here; a null message yields " exception null".
            Log.e("AppBox", "http error" + e.getMessage());
            this.errorMsg = " exception " + e.getMessage();
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every exit, including the early returns for a bad status code or an empty
            // body.
            if (con != null) {
                con.disconnect();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {

                    Log.e("AppBox", ex.getMessage());
                }
            }
        }
    }
}
