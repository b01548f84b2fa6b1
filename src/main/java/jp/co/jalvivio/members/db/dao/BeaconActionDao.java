/*
 * Reads the beacon action table; findByLatestUpdate returns only the newest non-deleted row's
 * update time, or null when there is none.
 */
package jp.co.jalvivio.members.db.dao;

import android.database.sqlite.SQLiteDatabase;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;
import jp.co.jalvivio.members.db.entity.BeaconActionEntity;

/**
 * t_Beacon属性テーブルのDAO
 */
public class BeaconActionDao extends BaseDao {

    public BeaconActionDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * 更新日時が最新の行を取得します。
     */
    public BeaconActionEntity findByLatestUpdate() {
        return findLatest(DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION, "update_datetime",
                c -> new BeaconActionEntity(getDate(c, "update_datetime")));
    }
}
