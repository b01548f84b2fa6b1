/*
 * Exercises geofence handling after a real launch. Each test starts near shop 3 with a logged-in
 * session, Bluetooth on, and a completed download and registration. A transition is delivered by
 * building the intent location services would send and passing it straight to
 * GeofenceTransitionsIntentService.onHandleIntent, then draining background tasks. Results are
 * read from the shadow notification manager, the history table and its outgoing queue, the BLE
 * scanner's callbacks, and the map and preferences inside Geofencing. Each test moves the main
 * activity to a lifecycle state, and that state decides whether a dialog, a notification or a scan
 * change is expected.
 */
package jp.co.jalvivio.members;

import static jp.co.jalvivio.members.db.DatabaseOpenHelper.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.CookieManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class GeofenceTest extends AppTestCase {

    private ActivityController<MainActivity> main;

    @Before
    public void downloadAndRegister() {
        // 新宿(店舗3)の近くにいる、会員1001がログイン済みの端末
        setLocation(35.6905, 139.7000);
        CookieManager.getInstance().setCookie("https://members-app.example/myPoint/", "JSESSIONID=SESSION1001");
        // Bluetooth is enabled so that entering a region can start the BLE scan the scanning()
        // helper looks for.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main = launchApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Play開発者サービスがジオフェンスの遷移を届けるときのインテント */
    private static Intent transition(int transition, int shopId) {
        // The request id carries the shop id as a string, matching the keys in Geofencing's map;
        // the region values are the same for every shop.
        Geofence geofence = new Geofence.Builder().setRequestId(String.valueOf(shopId))
                .setCircularRegion(35.69, 139.70, 100).setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transition).build();
        // Each geofence travels as its parcel bytes in a list; marshall copies the bytes out, so
        // the parcel can be recycled right after.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<byte[]>();
        list.add(parcel.marshall());
        parcel.recycle();
        // These two extras give the service a transition type and a list with one triggering
        // geofence.
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list);
    }

    private static void deliver(Intent intent) {
        // onHandleIntent runs directly on the test thread rather than on the service's worker;
        // finishTasks then waits for any upload or notification work it started.
        Robolectric.buildService(GeofenceTransitionsIntentService.class).create().get().onHandleIntent(intent);
        finishTasks();
    }

    private static int notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    /**
     * Counts rows for one shop only. The download already stores one row for shop 3, so a single
     * entry there reads 2.
     */
    private static long histories(int shopId) {
        return DatabaseUtils.queryNumEntries(db(), TABLE_NAME_BEACON_NOTIFICATION_HIS, "shop_id = ?",
                new String[]{String.valueOf(shopId)});
    }

    /**
     * True while any scan callback is registered with the shadow BLE scanner.
     */
    private static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    @Test
    public void registrationPutsShopsWithCoordinatesIntoGeofencingNearestFirst() {
        // Every shop that has coordinates is registered, keyed by its shop id as a string.
        Map<String, GeofenceModel> models = ReflectionHelpers.getField(Geofencing.getInstance(), "geofences");
        assertEquals(new HashSet<String>(Arrays.asList("1", "2", "3")), models.keySet());
        // With the device near shop 3 and no location passed, the list comes back nearest first:
        // 3, then 2, then 1.
        List<Shop> shops = ShopListFactory.get(0, null, db());
        assertEquals(3, shops.get(0).getShopId());
        assertEquals(2, shops.get(1).getShopId());
        assertEquals(1, shops.get(2).getShopId());
    }

    @Test
    public void nextDownloadRebuildsTheShopListOfEveryBrand() {
        Location here = new Location("passive");
        // Fills the cached list while shop 3 still has coordinates.
        assertEquals(3, ShopListFactory.get(1, here, db()).size());
        // 店舗3の座標を消して、もう一度起動する(ダウンロードの後、メイン画面がブランド0の一覧を作り直す)
        ContentValues values = new ContentValues();
        values.putNull("latitude");
        db().update(TABLE_NAME_SHOP, values, "shop_id = ?", new String[]{"3"});
        // A second launch downloads again and rebuilds the lists; without the rebuild, the cached
        // list would still hold 3 shops.
        launchApp(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));

        // Shop 3 has lost its latitude, so only 2 shops remain.
        assertEquals(2, ShopListFactory.get(1, here, db()).size());
    }

    @Test
    public void enterInBackgroundNotifiesNewsOnceWithinTheInterval() throws Exception {
        // Pausing and stopping puts the app in the background, so the entry should produce a
        // system notification instead of a dialog.
        main.pause().stop();
        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, 1));
        assertEquals(1, notifications());
        assertEquals(1, histories(1));
        // The upload succeeded, so nothing is left in the outgoing queue.
        assertEquals(0, count(TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
        assertTrue(scanning());
        // The per-geofence state is saved in Geofencing's preferences under the shop id key.
        SharedPreferences saved = ReflectionHelpers.getField(Geofencing.getInstance(), "prefs");
        assertEquals(GeofenceModel.State.ENTER, GeofenceModel.deserialize(saved.getString("1", null)).getState());

        // A second entry for the same shop within the interval adds neither a notification nor a
        // history row.
        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, 1));
        assertEquals(1, notifications());
        assertEquals(1, histories(1));
    }

    @Test
    public void failedUploadIsQueuedAndSentWithTheNext() {
        // In maintenance every stub API returns 503, so the history upload fails and the row is
        // queued instead.
        setMaintenance(true);
        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, 1));
        assertEquals(1, count(TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));

        setMaintenance(false);
        // The next successful entry sends the queued shop 1 row together with the new shop 3 row
        // and empties the queue; shop 3 reads 2 because the download already stored one of its
        // rows.
        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, 3));
        assertEquals(1, histories(1));
        assertEquals(2, histories(3));
        assertEquals(0, count(TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
    }

    @Test
    public void eventOutOfPeriodNotifiesNothing() {
        main.pause().stop();
        // Shop 2's event is outside its period, so nothing is notified or recorded.
        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, 2));
        assertEquals(0, notifications());
        assertEquals(0, histories(2));
    }

    @Test
    public void exitOrUnavailableWithNoActivityStopsTheScan() {
        // Destroying the activity leaves the app with no activity, the state in which an exit
        // stops scanning.
        main.pause().stop().destroy();
        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, 1));
        assertTrue(scanning());
        deliver(transition(Geofence.GEOFENCE_TRANSITION_EXIT, 1));
        assertFalse(scanning());

        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, 1));
        assertTrue(scanning());
        // An error intent carrying GEOFENCE_NOT_AVAILABLE and no transition also stops the scan.
        deliver(new Intent().putExtra("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE));
        assertFalse(scanning());
    }

    @Test
    public void enterWithTheMainActivityInFrontShowsTheDialog() {
        // The activity is still resumed from @Before, so entering shop 3 shows the event dialog
        // and posts no notification.
        deliver(transition(Geofence.GEOFENCE_TRANSITION_ENTER, 3));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.region_event), shadowOf(dialog).getMessage());
        assertEquals(0, notifications());
    }
}
