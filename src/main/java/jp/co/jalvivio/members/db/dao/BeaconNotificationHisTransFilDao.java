/*
 * Holds notification history rows not yet sent: insert appends one row, findAll returns every row
 * oldest first by update time, and deleteAll removes them. Unlike most of the other DAOs, its read
 * does not apply the delete_flg filter, and deletion removes rows outright.
 */
package jp.co.jalvivio.members.db.dao;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;
import jp.co.jalvivio.members.db.entity.BeaconNotificationHisTransFilEntity;

/**
 * 未送信の通知履歴テーブルのDAO
 */
public class BeaconNotificationHisTransFilDao extends BaseDao {

    private static final String TABLE = DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL;

    public BeaconNotificationHisTransFilDao(SQLiteDatabase db) {
        super(db);
    }

    public List<BeaconNotificationHisTransFilEntity> findAll() {
        // No selection is passed, so soft-delete filtering does not apply and every row is
        // returned; an empty table gives an empty list.
        return find(TABLE, null, null, "update_datetime", null, c -> {
            BeaconNotificationHisTransFilEntity entity = new BeaconNotificationHisTransFilEntity();
            entity.setBeaconId(getInteger(c, "beacon_id"));
            entity.setShopId(getInteger(c, "shop_id"));
            entity.setControlId(getInt(c, "control_id"));
            entity.setActionId(getInt(c, "action_id"));
            entity.setMemberId(getInt(c, "member_id"));
            entity.setUpdateDatetime(getDate(c, "update_datetime"));
            return entity;
        });
    }

    public void insert(BeaconNotificationHisTransFilEntity entity) {
        ContentValues values = new ContentValues();
        // Nullable beacon and shop ids are written as given, null becoming NULL.
        values.put("beacon_id", entity.getBeaconId());
        values.put("shop_id", entity.getShopId());
        values.put("control_id", entity.getControlId());
        values.put("action_id", entity.getActionId());
        values.put("member_id", entity.getMemberId());
        values.put("update_datetime", format(entity.getUpdateDatetime()));
        db.insertOrThrow(TABLE, null, values);
    }

    public void deleteAll() {
        // A null where clause deletes every row in the table.
        db.delete(TABLE, null, null);
    }
}
