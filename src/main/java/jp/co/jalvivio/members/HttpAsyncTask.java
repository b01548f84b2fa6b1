/*
 * Performs one GET on a background thread for the first URL passed to execute and hands the body
 * to onPostExecute, or null when the status is 400 or higher or any exception occurs. A fresh
 * client is created per call and its connection manager is shut down in every case through the
 * finally block.
 */
package jp.co.jalvivio.members;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * 指定URLにGETし、成功時はレスポンスボディ、失敗時はnullを返すタスク
 */
public class HttpAsyncTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "HttpAsyncTask";

    @Override
    protected String doInBackground(String... urls) {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(new HttpGet(urls[0]));
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (response.getStatusLine().getStatusCode() < 400) {
                return body;
            }
            Log.d(TAG, "HTTPエラー: " + response.getStatusLine());
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        } finally {
            client.getConnectionManager().shutdown();
        }
        return null;
    }
}
