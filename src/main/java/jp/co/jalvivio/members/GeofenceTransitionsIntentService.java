/*
 * Handles geofence transition intents from Play services on IntentService's worker thread. On
 * enter, each triggering geofence's request id is parsed as a shop id and run through the
 * notification checks, its state is stored as ENTER in the Geofencing singleton, and beacon
 * monitoring starts. On exit, states become EXIT, and beacon monitoring stops when the app has no
 * activity and no geofence is still entered. A notification that passes the checks is shown,
 * recorded in the history table, and uploaded together with any queued unsent records, which are
 * deleted on success or joined by the new one on failure.
 */
package jp.co.jalvivio.members;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Date;
import java.util.List;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;
import jp.co.jalvivio.members.db.dao.BeaconNotificationHisDao;
import jp.co.jalvivio.members.db.dao.BeaconNotificationHisTransFilDao;
import jp.co.jalvivio.members.db.dao.EventDao;
import jp.co.jalvivio.members.db.dao.NewsDao;
import jp.co.jalvivio.members.db.dao.ShopActionDao;
import jp.co.jalvivio.members.db.dao.ShopDao;
import jp.co.jalvivio.members.db.entity.BeaconNotificationHisEntity;
import jp.co.jalvivio.members.db.entity.BeaconNotificationHisTransFilEntity;
import jp.co.jalvivio.members.db.entity.EventEntity;
import jp.co.jalvivio.members.db.entity.NewsEntity;
import jp.co.jalvivio.members.db.entity.ShopActionEntity;
import jp.co.jalvivio.members.db.entity.ShopEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTransitionsIntentService extends IntentService {

    private static final String TAG = GeofenceTransitionsIntentService.class.getSimpleName();
    /**
     * Set only on the non-error path of onHandleIntent, before onGeofenceShopEnter and the helpers
     * that open the database read it.
     */
    private Context context;

    public GeofenceTransitionsIntentService() {
        super(TAG);
        Log.d(TAG, "Created");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        Log.d(TAG, "catch a intent");

        // No transitions are processed on error. Only the not-available code can stop beacon
        // monitoring, and only when the app has no activity.
        if (geofencingEvent.hasError()) {
            Log.e(TAG, getErrorString(geofencingEvent.getErrorCode()));
            if (geofencingEvent.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
                if (MyApplication.getInstance().getApplicationState() == ApplicationState.NO_ACTIVITY) {
                    Log.d(TAG, "ビーコン検知を停止する");
                    BeaconController.stopMonitoring();
                }
            }
        } else {

            context = getApplicationContext();

            int transition = geofencingEvent.getGeofenceTransition();
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                List<Geofence> triggerdItems = geofencingEvent.getTriggeringGeofences();
                for (Geofence geofence : triggerdItems) {
                    // The request id must parse as an int. parseInt throws NumberFormatException
                    // for any other id, and this call is outside the try block in
                    // onGeofenceShopEnter.
                    onGeofenceShopEnter(Integer.parseInt(geofence.getRequestId()));
                    // Geofencing.setState looks the id up in its map, so the geofence must have
                    // been added there beforehand.
                    Geofencing.getInstance().setState(geofence.getRequestId(), GeofenceModel.State.ENTER);
                }
                Log.d(TAG, "ビーコン検知を開始する");
                // Runs once per enter event after the loop, however many geofences triggered it.
                BeaconController.startMonitoring();
            } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                Log.d(TAG, "ApplicationState: " + MyApplication.getInstance().getApplicationState().toString());
                List<Geofence> triggerdItems = geofencingEvent.getTriggeringGeofences();
                for (Geofence geofence : triggerdItems) {
                    Log.d(TAG, String.format("ショップID: %s のGeofenceから退場", geofence.getRequestId()));
                    // The state is saved before isEntering runs, so the fence just left no longer
                    // counts as entered.
                    Geofencing.getInstance().setState(geofence.getRequestId(), GeofenceModel.State.EXIT);
                    // While any activity is running, beacon monitoring keeps running after an
                    // exit.
                    if (MyApplication.getInstance().getApplicationState() == ApplicationState.NO_ACTIVITY) {
                        if (!Geofencing.getInstance().isEntering()) {
                            // すべてのGeofenceからの退出をしていなければビーコン監視はそのまま
                            Log.d(TAG, "ビーコン検知を停止する");
                            BeaconController.stopMonitoring();
                        }
                    }
                }
            } else {
                Log.d(TAG, "ジオフェンスタイプは侵入、退出ではありません");
            }

        }
    }

    /**
     * Runs the checks for one shop in this order and returns at the first failure: the shop has an
     * action row, its linked news is in period or its event is available, and enough time has
     * passed since the shop's last notification. It then notifies, records the history, and
     * uploads. Any exception is logged and swallowed here. For example, a shop id with no row
     * makes shopEntity null, and the next line throws into the outer catch.
     */
    private void onGeofenceShopEnter(int shopId) {
        try {
            SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();

            // ShopId を元にShopデータを取得する
            Shop shop = null;
            ShopDao shopDao = new ShopDao(db);
            ShopEntity shopEntity = shopDao.findByShopId(shopId);
            shop = new Shop(shopEntity.getShopId(), shopEntity.getBrandIds(), shopEntity.getLatitude(), shopEntity.getLongitude());

            ShopActionDao shopActionDao = new ShopActionDao(db);
            BeaconNotificationHisDao beaconNotificationHisDao = new BeaconNotificationHisDao(db);
            BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao =
                    new BeaconNotificationHisTransFilDao(db);
            NewsDao newsDao = new NewsDao(db);
            EventDao eventDao = new EventDao(db);

            // ShopAction データ取得
            if (shopActionDao.findByShopId(shop.getShopId()) != null) {
                Log.d(TAG, "ジオフェンスに反応したShopId: " + shop.getShopId());
            }
            ShopActionEntity shopActionEntity = shopActionDao.findByShopId(shop.getShopId());
            if (shopActionEntity == null) {
                Log.d(TAG, "shopActionデータが存在しない: " + shop.getShopId());
                return;
            }
            // Control id 1 links the action to a news item and 2 to an event. Any other value
            // skips both content checks and goes straight to the interval check.
            if (shopActionEntity.getControlId() == 1) {
                NewsEntity newsEntity = newsDao.findByNewsId(shopActionEntity.getActionId());
                if (newsEntity == null) {
                    Log.d(TAG, "newsデータが存在しない: " + shopActionEntity.getActionId());
                    return;
                }
                if (!CommonUtilities.checkNewsInPeriod(newsEntity)) {
                    Log.d(TAG, "お知らせの掲載期間外です");
                    return;
                }
            } else if (shopActionEntity.getControlId() == 2) {
                EventEntity eventEntity = eventDao.findByEventId(shopActionEntity.getActionId());
                if (eventEntity == null) {
                    Log.d(TAG, "eventデータが存在しない: " + shopActionEntity.getActionId());
                    return;
                }
                if (!CommonUtilities.checkEventAvailable(eventEntity)) {
                    return;
                }
            }

            // 前回の通知履歴 データ取得
            BeaconNotificationHisEntity beaconNotificationHisEntity =
                    beaconNotificationHisDao.findByShopIdOfLatestUpdate(shopActionEntity.getShopId());

            // 前回の通知日時から指定時間経過しているかチェック
            if (!canNotification(beaconNotificationHisEntity, shopActionEntity.getControlVal())) {
                Log.d(TAG, "前回通知日時から指定時間経過していない: " + shopActionEntity.getControlVal());
                return;
            }

            // 全てチェックOKなら通知する
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            RegionNotifier notifier = new RegionNotifier(context);
            RegionNotificationContent content = new RegionNotificationContent(
                    shop.getShopId(),
                    null,
                    CommonUtilities.getLoginMemberId(pref),
                    shopActionEntity.getActionId(),
                    shopActionEntity.getControlId(),
                    shop.getLatitude(),
                    shop.getLongitude());

            // A foreground app gets a dialog; otherwise a status-bar notification is posted.
            if (CommonUtilities.isForeground(context.getApplicationContext())) {
                // フォアグラウンドならダイアログ通知
                Log.d(TAG, "イベント/お知らせをダイアログで通知する: " + shopActionEntity.getActionId());
                notifier.dialog(content);
            } else {
                // バックグランドならステータスバー通知
                Log.d(TAG, "イベント/お知らせをステータス通知する: " + shopActionEntity.getActionId());
                notifier.statusBar(content);
            }

            // 通知履歴の登録
            BeaconNotificationHisEntity registEntity = new BeaconNotificationHisEntity();
            registEntity.setShopId(content.getShopId());
            registEntity.setControlId(content.getControlId());
            registEntity.setActionId(content.getActionId());
            registEntity.setMemberId(content.getMemberId());
            registEntity.setNotificationDatetime(new Date());
            beaconNotificationHisDao.insert(registEntity);

            // サーバ連携
            List<BeaconNotificationHisTransFilEntity> transFilEntityList =
                    beaconNotificationHisTransFilDao.findAll();
            // The payload holds the new notification first, then every row queued by earlier
            // failed uploads.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(createNotificationHisJsonObject(content));
            for (BeaconNotificationHisTransFilEntity data : transFilEntityList) {
                jsonArray.put(createNotificationHisJsonObject(data));
            }

            Uri.Builder b = new Uri.Builder();
            b.scheme("https");
            b.authority("members-app.example");
            b.path("/myPoint/coupon/updateBeaconNotifHisList");
            b.appendQueryParameter("t", "YOUR_API_TOKEN");
            // The value is encoded here and encoded again by appendQueryParameter, and the decode
            // below strips one layer. A space in the JSON becomes %20, then %2520, then %20 again
            // in url.
            b.appendQueryParameter("json", Uri.encode(jsonArray.toString()));

            String url = Uri.decode(b.build().toString());

            // Runs on the main thread once the request finishes, and a null result means the send
            // failed. On success every queued row is deleted, since all were in this payload. On
            // failure only the new notification is queued, because the older rows are still
            // stored.
            HttpAsyncTask httpTask = new HttpAsyncTask() {
                @Override
                protected void onPostExecute(String result) {
                    Log.d(TAG, "onPostExecute");

                    try {

                        if (result != null) {
                            // 通信成功時

                            Log.d(TAG, "通知履歴の送信成功");

                            // リストデータ削除
                            SQLiteDatabase db = DatabaseOpenHelper
                                    .getInstance(context).getWritableDatabase();
                            BeaconNotificationHisTransFilDao beaconNotificationHisTransFilDao
                                    = new BeaconNotificationHisTransFilDao(db);
                            beaconNotificationHisTransFilDao.deleteAll();

                        } else {
                            // 失敗時
                            Log.d(TAG, "通知履歴の送信失敗");
                            registerNotificationHisTransFil(content);
                        }
                    } catch (Exception e) {
                        Log.w(TAG, e.toString());
                        e.printStackTrace();
                    }
                }

            };

            Log.d(TAG, "通知履歴を送信する");
            httpTask.execute(url);


        } catch (Exception e) {
            Log.d(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns true when there is no earlier notification or it has no timestamp. Otherwise it
     * returns true when the whole seconds elapsed reach notificationTime. Notified 90 s ago: with
     * 60 the result is true, with 120 it is false. The division truncates, so 59.9 s counts as 59.
     */
    private boolean canNotification(BeaconNotificationHisEntity beaconNotificationHisEntity, int notificationTime) {
        boolean canNotification = false;

        if (beaconNotificationHisEntity == null || beaconNotificationHisEntity.getNotificationDatetime() ==  null) {
            canNotification = true;
        } else {
            Date nowDateTime = new Date();
            long elapsedTime = (nowDateTime.getTime() - beaconNotificationHisEntity.getNotificationDatetime().getTime()) / 1000;
            if (elapsedTime >= notificationTime) {
                canNotification = true;
            }
        }

        return canNotification;
    }

    /**
     * Builds the entry for the new notification with an empty beaconId; the numeric ids are sent
     * as strings. A JSONException is rethrown unchecked and ends in onGeofenceShopEnter's outer
     * catch.
     */
    private JSONObject createNotificationHisJsonObject(RegionNotificationContent notificationContent) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("t", "YOUR_API_TOKEN");
            jsonObject.put("beaconId", "");

            // ShopId
            jsonObject.put("shopId", notificationContent.getShopId());

            jsonObject.put("controlId", Integer.toString(notificationContent.getControlId()));
            jsonObject.put("actionId", Integer.toString(notificationContent.getActionId()));
            jsonObject.put("memberId", Integer.toString(notificationContent.getMemberId()));

        } catch (JSONException e1) {
            throw new RuntimeException(e1);
        }
        return jsonObject;
    }

    /**
     * Null beacon or shop ids become empty strings, because org.json's put with a null value
     * removes the key instead of writing it. This keeps every entry's key set the same.
     */
    private JSONObject createNotificationHisJsonObject(BeaconNotificationHisTransFilEntity filEntity) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("t", "YOUR_API_TOKEN");
            if (filEntity.getBeaconId() != null) {
                jsonObject.put("beaconId", filEntity.getBeaconId());
            } else {
                jsonObject.put("beaconId", "");
            }
            if (filEntity.getShopId() != null) {
                jsonObject.put("shopId", filEntity.getShopId());
            } else {
                jsonObject.put("shopId", "");
            }

            jsonObject.put("controlId", Integer.toString(filEntity.getControlId()));
            jsonObject.put("actionId", Integer.toString(filEntity.getActionId()));
            jsonObject.put("memberId", Integer.toString(filEntity.getMemberId()));

        } catch (JSONException e1) {
            throw new RuntimeException(e1);
        }
        return jsonObject;
    }

    /**
     * Queues a notification whose upload failed. The next successful upload includes it and then
     * deletes it. Called from onPostExecute, it relies on the context field set earlier.
     */
    private void registerNotificationHisTransFil(RegionNotificationContent notificationContent) {

        BeaconNotificationHisTransFilEntity entity = new BeaconNotificationHisTransFilEntity();
        entity.setShopId(notificationContent.getShopId());
        entity.setControlId(notificationContent.getControlId());
        entity.setActionId(notificationContent.getActionId());
        entity.setMemberId(notificationContent.getMemberId());
        entity.setUpdateDatetime(new Date());
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        BeaconNotificationHisTransFilDao dao = new BeaconNotificationHisTransFilDao(db);
        dao.insert(entity);
    }

    /**
     * Turns a status code into a log message, and any code not listed gets the generic text.
     */
    private String getErrorString(int errorCode) {
        String message;
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                message = "ジオフェンスが有効でありません。";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                message = "ジオフェンスが100個を越えて登録されています。";
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                message = "Pending Intentが5つを越えて登録されています。";
                break;
            default:
                message = "ジオフェンスコードにない不明なエラーです。";
                break;
        }
        return message;
    }
}
