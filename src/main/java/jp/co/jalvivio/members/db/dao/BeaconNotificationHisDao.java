/*
 * Reads and writes the beacon notification history: lookups return the newest non-deleted row by
 * notification time, overall or for one shop, and insert adds one row built from an entity. Both
 * reads share one mapper, so column names match those written by insert.
 */
package jp.co.jalvivio.members.db.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;
import jp.co.jalvivio.members.db.entity.BeaconNotificationHisEntity;

/**
 * t_beacon通知履歴テーブルのDAO
 */
public class BeaconNotificationHisDao extends BaseDao {

    private static final String TABLE = DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS;

    private static final RowMapper<BeaconNotificationHisEntity> MAPPER = c -> {
        BeaconNotificationHisEntity entity = new BeaconNotificationHisEntity();
        // shop_id may be NULL and is kept as null; the other integer columns are read without a
        // null check.
        entity.setShopId(getInteger(c, "shop_id"));
        entity.setControlId(getInt(c, "control_id"));
        entity.setActionId(getInt(c, "action_id"));
        entity.setMemberId(getInt(c, "member_id"));
        entity.setNotificationDatetime(getDate(c, "notification_datetime"));
        return entity;
    };

    public BeaconNotificationHisDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * 通知日時が最新の行を取得します。
     */
    public BeaconNotificationHisEntity findByLatestUpdate() {
        return findLatest(TABLE, "notification_datetime", MAPPER);
    }

    /**
     * 店舗の通知履歴のうち通知日時が最新のものを取得します。
     */
    public BeaconNotificationHisEntity findByShopIdOfLatestUpdate(int shopId) {
        return findFirst(TABLE, notDeleted("shop_id = ?"), args(shopId), "notification_datetime desc", MAPPER);
    }

    public void insert(BeaconNotificationHisEntity entity) {
        ContentValues values = new ContentValues();
        values.put("shop_id", entity.getShopId());
        values.put("control_id", entity.getControlId());
        values.put("action_id", entity.getActionId());
        values.put("member_id", entity.getMemberId());
        // A null date is written as NULL; insertOrThrow raises an SQLException when the row cannot
        // be inserted.
        values.put("notification_datetime", format(entity.getNotificationDatetime()));
        db.insertOrThrow(TABLE, null, values);
    }
}
