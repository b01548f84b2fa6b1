/*
 * Main screen: shows the member site in a WebView and, when started with the runMasterDownload
 * extra, downloads master data and then registers geofences around nearby shops. Registration runs
 * from the download listener, so it sees the freshly saved shop data; it takes the newest
 * last-known location, asks ShopListFactory for shops, caps their number, records them in the
 * Geofencing singleton and submits one request whose transitions go to
 * GeofenceTransitionsIntentService.
 */
package jp.co.jalvivio.members;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.ArrayList;
import java.util.List;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;

/**
 * メイン画面
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    static final String DEFAULT_URL = "https://members-app.example/myPoint/";
    // ジオフェンスの半径(m)
    private static final float GEOFENCE_RADIUS = 100;
    // Play開発者サービスに登録できるジオフェンスの上限
    private static final int MAX_GEOFENCES = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Lets RegionNotifier reach this screen for its dialogs.
        MyApplication.getInstance().setMainActivity(this);

        String webUrl = getIntent().getStringExtra("webUrl");
        WebView webView = findViewById(R.id.web_view);
        // サイトのリンクやログインをWebView内で開き、クッキーをWebViewに残す
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(webUrl != null ? webUrl : DEFAULT_URL);

        if (getIntent().getBooleanExtra("runMasterDownload", false)) {
            MasterDownloadAsyncTask task = new MasterDownloadAsyncTask(this, findViewById(R.id.progress_bar));
            task.setOnDownloadListener(new OnDownloadListener() {
                @Override
                public void onPostDownload() {
                    registerGeofences();
                }
            });
            task.execute();
        }
    }

    /**
     * 現在地から近い店舗をジオフェンスに登録します。
     */
    private void registerGeofences() {
        Location location = lastKnownLocation();
        if (location == null) {
            Log.d(TAG, "現在地が取得できないためジオフェンスを登録しない");
            return;
        }
        List<Shop> shops = ShopListFactory.get(0, location,
                DatabaseOpenHelper.getInstance(this).getReadableDatabase());
        List<Geofence> geofences = new ArrayList<Geofence>();
        // Keeps the first entries in ShopListFactory's order, e.g. 250 shops become the first 100.
        for (Shop shop : shops.subList(0, Math.min(shops.size(), MAX_GEOFENCES))) {
            // Each fence is a 100 m circle around the shop, keyed by shop id so a transition maps
            // back to it, never expiring and reporting both entry and exit.
            geofences.add(new Geofence.Builder()
                    .setRequestId(String.valueOf(shop.getShopId()))
                    .setCircularRegion(shop.getLatitude(), shop.getLongitude(), GEOFENCE_RADIUS)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }
        // The shared list is cleared and refilled even when empty, before the early return below.
        Geofencing.getInstance().clear();
        Geofencing.getInstance().addAll(geofences);
        Log.d(TAG, "ジオフェンスを登録する: " + geofences.size());
        if (geofences.isEmpty()) {
            return;
        }

        // INITIAL_TRIGGER_ENTER makes Play services report an entry at once for any fence the
        // device is already inside.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences)
                .build();
        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across calls; it is
        // mutable so Play services can attach the geofencing event to the intent.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                new Intent(this, GeofenceTransitionsIntentService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // Asynchronous failures are logged by the listener; a call that throws directly, such as a
        // SecurityException without location permission, is logged in the catch.
        try {
            LocationServices.getGeofencingClient(this).addGeofences(request, pendingIntent)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.w(TAG, "ジオフェンスの登録に失敗: " + e);
                        }
                    });
        } catch (RuntimeException e) {
            Log.w(TAG, "ジオフェンスの登録に失敗: " + e);
        }
    }

    /**
     * Picks the most recent fix by timestamp among enabled providers; returns null if none has
     * one, and on a missing permission returns whatever was found before the exception.
     */
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location latest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                    latest = location;
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, e.toString());
        }
        return latest;
    }
}
