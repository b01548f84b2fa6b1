/*
 * Runs the app once on Robolectric from a launcher intent, then prints the screen, the loaded
 * page, the progress bar state, per-table row counts, the logged-in member id and the registered
 * geofence keys. Before launching it seeds a device location and a session cookie.
 * AppTestCase.launchApp then performs the splash hand-off and waits for background tasks, so every
 * printed value reflects the state after that wait.
 */
package jp.co.jalvivio.members;

import static jp.co.jalvivio.members.db.DatabaseOpenHelper.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/**
 * アプリの起動(README の起動コマンド)。Robolectric を端末として MyApplication を作り、ランチャーと同じく
 * Splash を起動して 750ms 待ち、Splash が開いた MainActivity でマスタデータのダウンロードを終えて、
 * 画面の表示と保存した内容を出力する。テストの対象ではない(名前がテストのパターンに合わない)。
 */
public class AppStart extends AppTestCase {

    @Test
    public void start() {
        // 端末の状態: 新宿駅付近の現在地、WebView でログイン済みのセッション
        setLocation(35.6905, 139.7000);
        // Same session cookie the other tests set before a download that stores the login member
        // id printed below.
        CookieManager.getInstance().setCookie("https://members-app.example/myPoint/", "JSESSIONID=SESSION1001");

        // launchApp returns only after Splash has handed over to MainActivity and finishTasks has
        // drained its work, so the reads below see the finished state.
        MainActivity main = launchApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();

        ProgressBar bar = main.findViewById(R.id.progress_bar);
        System.out.println("画面: " + main.getClass().getSimpleName() + " (" + main.getTitle() + ")");
        System.out.println("ページ: " + shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
        System.out.println("プログレスバー: " + bar.getProgress() + "/" + bar.getMax()
                + (bar.isShown() ? " 表示" : " 非表示"));
        // Same eight tables whose row counts MasterDownloadTest checks after a download.
        for (String table : new String[]{TABLE_NAME_SHOP, TABLE_NAME_BEACON, TABLE_NAME_SHOP_ACTION,
                TABLE_NAME_BEACON_ACTION, TABLE_NAME_BEACON_SHOP, TABLE_NAME_BEACON_NOTIFICATION_HIS,
                TABLE_NAME_EVENT, TABLE_NAME_NEWS}) {
            System.out.println("  " + table + ": " + count(table) + "行");
        }
        System.out.println("ログイン会員ID: "
                + CommonUtilities.getLoginMemberId(PreferenceManager.getDefaultSharedPreferences(main)));
        // Reads Geofencing's private map by reflection; copying it into a TreeMap prints the shop
        // id keys in string order, so "10" would print before "2".
        Map<String, GeofenceModel> geofences = ReflectionHelpers.getField(Geofencing.getInstance(), "geofences");
        System.out.println("登録したジオフェンス(店舗ID): " + new TreeMap<String, GeofenceModel>(geofences).keySet());
    }
}
