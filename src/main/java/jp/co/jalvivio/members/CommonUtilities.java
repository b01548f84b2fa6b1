/*
 * Static helpers: reading the stored login keys and member id from SharedPreferences, copying one
 * WebView cookie into an Apache HTTP client, checking whether news or events fall within their
 * date period, and asking MyApplication whether the app is in the foreground.
 */
package jp.co.jalvivio.members;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.Date;

import jp.co.jalvivio.members.db.entity.EventEntity;
import jp.co.jalvivio.members.db.entity.NewsEntity;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * 共通処理
 */
public class CommonUtilities {

    // マスタデータのダウンロード先
    private static final String MASTER_DATA_HOST = "master-data.example";

    private static final String PREF_APP_LOGIN_KEY1 = "AppLoginKey1";
    private static final String PREF_APP_LOGIN_KEY2 = "AppLoginKey2";
    private static final String PREF_LOGIN_MEMBER_ID = "login_member_id";

    /**
     * 保存済みのAppKeyを取得します。
     *
     * @return 未取得の場合<tt>null</tt>
     */
    public static AppKey getAppKey(SharedPreferences pref) {
        // Both keys must be present; if either is missing the pair is treated as not yet obtained.
        String key1 = pref.getString(PREF_APP_LOGIN_KEY1, null);
        String key2 = pref.getString(PREF_APP_LOGIN_KEY2, null);
        if (key1 == null || key2 == null) {
            return null;
        }
        return new AppKey(key1, key2);
    }

    /**
     * WebViewが表示するサイトのクッキーをマスタデータ取得用のHttpClientにコピーします。
     *
     * @param name クッキー名
     */
    public static void webviewCookieTo(DefaultHttpClient client, String name) {
        String cookies = CookieManager.getInstance().getCookie(MainActivity.DEFAULT_URL);
        if (cookies == null) {
            return;
        }
        // The cookie header has the form "a=1; b=2", so it is split on semicolons and each piece
        // trimmed; the limit of 2 keeps any '=' inside the value, e.g. "sid=x=y" gives name sid
        // and value x=y.
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) {
                BasicClientCookie clientCookie = new BasicClientCookie(name, pair[1]);
                // The copy is scoped to the master-data host and root path so the client sends it
                // there, whatever site it came from.
                clientCookie.setDomain(MASTER_DATA_HOST);
                clientCookie.setPath("/");
                client.getCookieStore().addCookie(clientCookie);
            }
        }
    }

    public static void setLoginMemberId(SharedPreferences pref, int memberId) {
        pref.edit().putInt(PREF_LOGIN_MEMBER_ID, memberId).commit();
    }

    public static int getLoginMemberId(SharedPreferences pref) {
        // Returns 0 when no member id has been saved.
        return pref.getInt(PREF_LOGIN_MEMBER_ID, 0);
    }

    /**
     * お知らせが掲載期間内か判定します。
     */
    public static boolean checkNewsInPeriod(NewsEntity news) {
        return inPeriod(news.getPeriodStart(), news.getPeriodEnd());
    }

    /**
     * イベントが開催期間内か判定します。
     */
    public static boolean checkEventAvailable(EventEntity event) {
        return inPeriod(event.getPeriodStart(), event.getPeriodEnd());
    }

    /**
     * 現在日時が期間内か判定します。未設定の期限は無期限として扱います。
     */
    private static boolean inPeriod(Date start, Date end) {
        Date now = new Date();
        // Both bounds are inclusive: a time exactly equal to start or end counts as inside the
        // period.
        return (start == null || !now.before(start)) && (end == null || !now.after(end));
    }

    /**
     * アプリがフォアグラウンドか判定します。
     */
    public static boolean isForeground(Context context) {
        // The cast requires the application class to be MyApplication.
        MyApplication application = (MyApplication) context.getApplicationContext();
        return application.getApplicationState() == ApplicationState.FOREGROUND;
    }
}
