/*
 * Reads the beacon table, returning the newest non-deleted row's update time as an entity, or null
 * if none exists.
 */
package jp.co.jalvivio.members.db.dao;

import android.database.sqlite.SQLiteDatabase;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;
import jp.co.jalvivio.members.db.entity.BeaconEntity;

/**
 * t_beacon情報テーブルのDAO
 */
public class BeaconDao extends BaseDao {

    public BeaconDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * 更新日時が最新の行を取得します。
     */
    public BeaconEntity findByLatestUpdate() {
        return findLatest(DatabaseOpenHelper.TABLE_NAME_BEACON, "update_datetime",
                c -> new BeaconEntity(getDate(c, "update_datetime")));
    }
}
