/*
 * Creates and migrates a local SQLite database holding shop, beacon, action, notification-history,
 * event and news tables. getInstance hands out one shared helper, and SQLiteOpenHelper then calls
 * onCreate for a new database or onUpgrade for an older stored version. onCreate runs every schema
 * step from updateDbVersion1 through updateDbVersion6 in order, while onUpgrade runs only the
 * steps above the stored version. Both paths therefore end with the same columns. Each step builds
 * its DDL from the public table-name constants, which other code can use to name the same tables.
 */
package jp.co.jalvivio.members.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    // ベースファイル名
    private static final String DB_NAME = "masterdata";
    // DBバージョン
    private static final int DB_VERSION = 6;

    /**
     * Shared helper, created lazily and only read or written inside the synchronized getInstance.
     */
    private static DatabaseOpenHelper instance = null;

    /**
     * 生成。
     */
    public static synchronized DatabaseOpenHelper getInstance(Context context) {

        // Only the first caller's Context is kept; later calls return the existing helper and
        // ignore the Context they pass.
        if (null == instance) {
            instance = new DatabaseOpenHelper(context);
        }

        return instance;
    }

    /**
     * コンストラクタ。
     */
    public DatabaseOpenHelper(Context context) {
        // A null cursor factory makes SQLiteDatabase use its default cursors.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * DBが存在しない場合、コールされる。
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // All steps share one transaction: if any execSQL throws, endTransaction runs without
        // setTransactionSuccessful and no partly built schema is committed.
        db.beginTransaction();
        try {
            // Order matters because later steps alter tables made by earlier ones, e.g. step 2
            // adds columns to the history tables from step 1 and step 4 alters the event table
            // from step 3.
            updateDbVersion1(db);
            updateDbVersion2(db);
            updateDbVersion3(db);
            updateDbVersion4(db);
            updateDbVersion5(db);
            updateDbVersion6(db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * String.format fills the prefix, so this yields "t_7010_t_td_shp_shop"; the other prefixed
     * names follow the same pattern.
     */
    public static final String TABLE_NAME_SHOP = String.format("t_%s_t_td_shp_shop", "7010");
    public static final String TABLE_NAME_BEACON = String.format("t_%s_t_td_bcn_beacon", "7010");
    public static final String TABLE_NAME_SHOP_ACTION = String.format("t_%s_t_td_shp_shop_action", "7010");
    public static final String TABLE_NAME_BEACON_ACTION = String.format("t_%s_t_td_bcn_beacon_action", "7010");
    public static final String TABLE_NAME_BEACON_SHOP = String.format("t_%s_t_td_bcn_beacon_shop", "7010");
    public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS = String.format("t_%s_t_tt_bcn_beacon_notification_his", "7010");
    /**
     * Unlike its neighbours this name is a literal without the formatted prefix.
     */
    public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL = "t_beacon_notification_his_trans_fil";
    public static final String TABLE_NAME_EVENT = String.format("t_%s_t_td_evt_event", "7010");
    public static final String TABLE_NAME_NEWS = String.format("t_%s_t_td_nws_news", "7010");

    private void updateDbVersion1(SQLiteDatabase db) {
        StringBuilder buildSql;

        //t_店舗テーブル作成
        buildSql = new StringBuilder(String.format("create table %s (", TABLE_NAME_SHOP));
        // The unique not null id gives each row a distinct key; delete_flg defaults to 0 when an
        // insert leaves it out.
        buildSql.append("shop_id integer unique not null,");
        buildSql.append("latitude text,");
        buildSql.append("longitude text,");
        buildSql.append("update_datetime text not null,");
        buildSql.append("delete_datetime text,");
        buildSql.append("delete_flg boolean not null default 0);");
        db.execSQL(buildSql.toString());


        //t_beacon情報テーブル作成
        buildSql = new StringBuilder(String.format("create table %s (", TABLE_NAME_BEACON));
        // proximity_uuid, major_val and minor_val are all not null, so a beacon row cannot be
        // stored without all three.
        buildSql.append("beacon_id integer unique not null,");
        buildSql.append("proximity_uuid text not null,");
        buildSql.append("major_val integer not null,");
        buildSql.append("minor_val integer not null,");
        buildSql.append("update_datetime text not null,");
        buildSql.append("delete_datetime text,");
        buildSql.append("delete_flg boolean not null default 0);");
        db.execSQL(buildSql.toString());


        //t_店舗属性テーブル作成
        buildSql = new StringBuilder(String.format("create table %s (", TABLE_NAME_SHOP_ACTION));
        buildSql.append("shop_action_id integer unique not null,");
        buildSql.append("shop_id integer not null,");
        buildSql.append("control_id integer not null,");
        buildSql.append("action_id integer not null,");
        // control_val defaults to 0 but may still be set to null explicitly, since it lacks not
        // null.
        buildSql.append("control_val integer default 0,");
        buildSql.append("update_datetime text not null,");
        buildSql.append("delete_datetime text,");
        buildSql.append("delete_flg boolean not null default 0);");
        db.execSQL(buildSql.toString());

        //t_Beacon属性テーブル作成
        buildSql = new StringBuilder(String.format("create table %s (", TABLE_NAME_BEACON_ACTION));
        buildSql.append("beacon_action_id integer unique not null,");
        buildSql.append("beacon_id integer not null,");
        buildSql.append("control_id integer not null,");
        buildSql.append("action_id integer not null,");
        buildSql.append("control_val integer default 0,");
        buildSql.append("update_datetime text not null,");
        buildSql.append("delete_datetime text,");
        buildSql.append("delete_flg boolean not null default 0);");
        db.execSQL(buildSql.toString());

        //t_Beacon店舗リレーションテーブル作成
        buildSql = new StringBuilder(String.format("create table %s (", TABLE_NAME_BEACON_SHOP));
        buildSql.append("beacon_shop_id integer unique not null,");
        buildSql.append("beacon_id integer not null,");
        buildSql.append("shop_id integer not null,");
        buildSql.append("update_datetime text not null,");
        buildSql.append("delete_datetime text,");
        buildSql.append("delete_flg boolean not null default 0);");
        db.execSQL(buildSql.toString());

        //t_beacon通知履歴テーブル作成
        buildSql = new StringBuilder(String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS));
        // Here the id, beacon_id and shop_id are nullable; only member_id and delete_flg are
        // required.
        buildSql.append("beacon_notification_id integer unique,");
        buildSql.append("beacon_id integer,");
        buildSql.append("shop_id integer,");
        buildSql.append("member_id integer not null,");
        buildSql.append("notification_datetime text,");
        buildSql.append("delete_datetime text,");
        buildSql.append("delete_flg boolean not null default 0);");
        db.execSQL(buildSql.toString());

        //t_beacon通知履歴transaction受信用テーブル作成
        buildSql = new StringBuilder(String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
        // This table has no id column or delete columns, only the three ids and a required
        // update_datetime.
        buildSql.append("beacon_id integer,");
        buildSql.append("shop_id integer,");
        buildSql.append("member_id integer not null,");
        buildSql.append("update_datetime text not null);");
        db.execSQL(buildSql.toString());
    }

    private void updateDbVersion2(SQLiteDatabase db) {
        // SQLite only allows adding a not null column when it has a non-null default, so existing
        // history rows receive control_id 1 and action_id 0.
        db.execSQL(String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS) + " add control_id integer not null default 1");
        db.execSQL(String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS) + " add action_id integer not null default 0");
        db.execSQL(String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL) + " add control_id integer not null default 1");
        db.execSQL(String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL) + " add action_id integer not null default 0");
    }

    private void updateDbVersion3(SQLiteDatabase db) {
        StringBuilder buildSql;

        //t_イベント通知情報テーブル作成(期間管理)
        buildSql = new StringBuilder(String.format("create table %s (", TABLE_NAME_EVENT));
        // Event and news rows hold just an id and a start and end period stored as text.
        buildSql.append("event_id integer unique,");
        buildSql.append("period_start text,");
        buildSql.append("period_end text);");
        db.execSQL(buildSql.toString());

        //t_ニュース通知情報テーブル作成(期間管理)
        buildSql = new StringBuilder(String.format("create table %s (", TABLE_NAME_NEWS));
        buildSql.append("news_id integer unique,");
        buildSql.append("period_start text,");
        buildSql.append("period_end text);");
        db.execSQL(buildSql.toString());
    }

    private void updateDbVersion4(SQLiteDatabase db) {
        // Existing event rows receive 0 for the new flag through the default.
        db.execSQL(String.format("alter table %s", TABLE_NAME_EVENT) + " add mypage_non_disp_flg integer not null default 0");
    }

    private void updateDbVersion5(SQLiteDatabase db) {
        // The added column is nullable with no default, so existing shop rows read null for
        // brand_ids.
        db.execSQL(String.format("alter table %s", TABLE_NAME_SHOP) + " add brand_ids text");
    }

    private void updateDbVersion6(SQLiteDatabase db) {
        // As with brand_ids, existing beacon action rows get null for purchase_item_cd.
        db.execSQL(String.format("alter table %s", TABLE_NAME_BEACON_ACTION) + " add purchase_item_cd text");
    }

    /**
     * DBバージョンが変更された場合、コールされる。
     *
     * @param db DB。
     * @param oldVersion 古いバージョン。
     * @param newVersion 新しいバージョン。
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // バージョンに変動があったら
        if (oldVersion < newVersion) {
            // トランザクション開始
            db.beginTransaction();
            // An exception from any step skips setTransactionSuccessful, so the finally block
            // rolls back every step applied in this call.
            try {
                // 未適用のバージョンの変更を順に適用
                if (oldVersion < 2) {
                    updateDbVersion2(db);
                }
                if (oldVersion < 3) {
                    updateDbVersion3(db);
                }
                if (oldVersion < 4) {
                    updateDbVersion4(db);
                }
                if (oldVersion < 5) {
                    updateDbVersion5(db);
                }
                if (oldVersion < 6) {
                    updateDbVersion6(db);
                }

                // 成功
                db.setTransactionSuccessful();

            } finally {
                // トランザクション終了
                db.endTransaction();
            }
        }
    }
}
