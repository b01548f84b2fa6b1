/*
 * Writes a downloaded master-data JSON object into the local SQLite tables, one table per known
 * array name, inserting or replacing each row. save walks TABLES in order, wraps each table in its
 * own transaction, and calls the optional listener after every table, so a listener can count
 * progress one table at a time. Row keys become snake_case column names through toValues.
 */
package jp.co.jalvivio.members.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ダウンロードしたマスタデータをDBに保存する
 */
public class MasterAdapter {

    private static final String TAG = "MasterAdapter";

    // JSONの配列名と保存先テーブル
    private static final String[][] TABLES = {
            {"shop", DatabaseOpenHelper.TABLE_NAME_SHOP},
            {"beacon", DatabaseOpenHelper.TABLE_NAME_BEACON},
            {"shopAction", DatabaseOpenHelper.TABLE_NAME_SHOP_ACTION},
            {"beaconAction", DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION},
            {"beaconShop", DatabaseOpenHelper.TABLE_NAME_BEACON_SHOP},
            {"beaconNotificationHis", DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS},
            {"event", DatabaseOpenHelper.TABLE_NAME_EVENT},
            {"news", DatabaseOpenHelper.TABLE_NAME_NEWS},
    };

    private final Context context;
    private final JSONObject json;
    private OnSaved listener;

    public MasterAdapter(Context context, JSONObject json) {
        this.context = context;
        this.json = json;
    }

    public void setOnSavedListener(OnSaved listener) {
        this.listener = listener;
    }

    /**
     * 各テーブルの行をIDで登録または置換します。テーブルごとにリスナーを呼び出します。
     */
    public void save() {
        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        for (String[] table : TABLES) {
            JSONArray rows = json.optJSONArray(table[0]);
            // A missing array counts as zero rows; the table is still logged and the listener
            // still fires, so a save that completes calls it once per entry, eight times.
            int count = rows == null ? 0 : rows.length();
            db.beginTransaction();
            try {
                for (int i = 0; i < count; i++) {
                    db.insertWithOnConflict(table[1], null, toValues(rows.getJSONObject(i)),
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
                db.setTransactionSuccessful();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            } finally {
                db.endTransaction();
            }
            Log.d(TAG, String.format("%s: %d件保存", table[1], count));
            if (listener != null) {
                listener.onSavedOnce();
            }
        }
    }

    /**
     * JSONのキー(キャメルケース)を列名(スネークケース)にして値を詰めます。
     */
    private static ContentValues toValues(JSONObject row) throws JSONException {
        ContentValues values = new ContentValues();
        Iterator<String> keys = row.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Inserts an underscore before each capital and lowercases, e.g. updateDatetime
            // becomes update_datetime.
            String column = key.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.US);
            Object value = row.get(key);
            if (value == JSONObject.NULL) {
                values.putNull(column);
            } else if (value instanceof Boolean) {
                values.put(column, (Boolean) value);
            } else {
                // Numbers and any other values are stored as their string form, e.g. 12 is put as
                // "12".
                values.put(column, value.toString());
            }
        }
        return values;
    }

    public interface OnSaved {
        void onSavedOnce();
    }
}
