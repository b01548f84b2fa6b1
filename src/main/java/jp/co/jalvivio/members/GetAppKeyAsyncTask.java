/*
 * Fetches a pair of login keys over HTTPS in the background and reports the result on the main
 * thread through an optional listener. The member is identified either by a net-shop member id or
 * by mail address and password. buildUrl adds fixed tenant and shop codes, the identity, and a
 * signing value from ServerUtils.md5. parse scans the XML reply for a "success" text node and the
 * two key elements.
 */
package jp.co.jalvivio.members;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetAppKeyAsyncTask extends AsyncTask {

    private static final String TAG = GetAppKeyAsyncTask.class.getSimpleName();
    /**
     * Optional. Set it before execute, because onPostExecute reads it once and skips the callback
     * when it is null.
     */
    private OnResultListener mListener;
    private String mNetShopMemberId;
    private String mMailAddress;
    private String mPassword;

    /**
     * When a member id is given, buildUrl sends it alone. Mail address and password are sent only
     * when the member id is null.
     */
    public GetAppKeyAsyncTask(String netShopMemberId) {
        mNetShopMemberId = netShopMemberId;
    }

    public GetAppKeyAsyncTask(String mailAddress, String password) {
        mMailAddress = mailAddress;
        mPassword = password;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * The urls arguments are ignored, and the address comes from buildUrl. The handler returns the
     * body only for status 200, so a 404 gives null just as an IOException does. The finally block
     * shuts the client down on every path.
     */
    @Override
    protected Object doInBackground(Object[] urls) {
        Log.d(TAG, "doInBackground");
        ResponseHandler<String> handler = new ResponseHandler<String>() {
            @Override
            public String handleResponse(HttpResponse response) throws IOException {
                String body = null;
                int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode) {
                    case HttpStatus.SC_OK: {
                        HttpEntity entity = response.getEntity();
                        body = EntityUtils.toString(entity, "UTF-8");
                        break;
                    }
                }
                return body;
            }
        };

        String result = null;
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpGet get = new HttpGet(buildUrl());
            result = client.execute(get, handler);
        } catch (ClientProtocolException e) {
            Log.w(TAG, e.toString());
        } catch (IOException e) {
            Log.w(TAG, e.toString());
        } finally {
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    /**
     * Result is true only when a body arrived and parse returned an AppKey. On failure the
     * listener gets false with a null key.
     */
    @Override
    protected void onPostExecute(Object response) {
        Log.d(TAG, "onPostExecute");

        AppKey appKey = null;
        boolean result = false;
        if (response == null) {
            appKey = null;
        } else {
            appKey = parse((String) response);
            if (appKey != null) {
                result = true;
            }
        }

        if (mListener != null) {
            mListener.onResult(result, appKey);
        }

    }

    private String buildUrl() {

        Uri.Builder b = Uri.parse(String.format("%s://%s", "https", "api.point-service.jp")).buildUpon();
        b.path("/cpapi/getAppKey");
        b.appendQueryParameter("tenantCd", "7010");
        b.appendQueryParameter("shopCd", "9999");

        if (mNetShopMemberId != null) {
            b.appendQueryParameter("netShopMemberId", mNetShopMemberId);
        } else {
            b.appendQueryParameter("mailAddress", mMailAddress);
            b.appendQueryParameter("password", mPassword);
        }

        //sign
        String plain = b.build().getQuery() + "YOUR_SIGNING_SALT";
        String signing = ServerUtils.md5(plain);
        b.appendQueryParameter("signing", signing);

        return b.build().toString();
    }

    /**
     * success is set by any text node exactly equal to "success", wherever it appears. An AppKey
     * is returned whenever that is found, even if a key element is missing and its field stays
     * null. XML or IO errors return null.
     */
    private AppKey parse(String response) {

        XmlPullParser parser = Xml.newPullParser();
        boolean success = false;
        String key1 = null;
        String key2 = null;

        try {
            parser.setInput(new StringReader(response));

            // 解析開始
            int type;
            while ((type = parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.TEXT && parser.getText().equals("success")) {
                    success = true;
                }
                if (type == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("AppLoginKey1")) {
                        // 次のデータにキーがある想定
                        parser.next();
                        key1 = parser.getText();
                    } else if (parser.getName().equals("AppLoginKey2")) {
                        // 次のデータにトークンがある想定
                        parser.next();
                        key2 = parser.getText();

                    }
                }
                // Advances once per pass. After a key branch this steps past the key's text, so
                // that text is never checked against "success".
                parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, e.toString());
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }

        return success ? new AppKey(key1, key2) : null;
    }

    public void setOnResultListener(OnResultListener listener) {
        mListener = listener;
    }

    public interface OnResultListener {
        void onResult(boolean result, AppKey appKey);
    }
}
