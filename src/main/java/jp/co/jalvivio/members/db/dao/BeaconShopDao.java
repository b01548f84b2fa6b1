/*
 * Reads the beacon-shop relation table; findByLatestUpdate returns only the newest non-deleted
 * row's update time as an entity, or null when none exists.
 */
package jp.co.jalvivio.members.db.dao;

import android.database.sqlite.SQLiteDatabase;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;
import jp.co.jalvivio.members.db.entity.BeaconShopEntity;

/**
 * t_Beacon店舗リレーションテーブルのDAO
 */
public class BeaconShopDao extends BaseDao {

    public BeaconShopDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * 更新日時が最新の行を取得します。
     */
    public BeaconShopEntity findByLatestUpdate() {
        return findLatest(DatabaseOpenHelper.TABLE_NAME_BEACON_SHOP, "update_datetime",
                c -> new BeaconShopEntity(getDate(c, "update_datetime")));
    }
}
