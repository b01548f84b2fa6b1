/*
 * Reads shop action rows, mapping shop, control, action and control value with the update time;
 * both lookups skip deleted rows and pick the newest by update time, overall or for one shop.
 */
package jp.co.jalvivio.members.db.dao;

import android.database.sqlite.SQLiteDatabase;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;
import jp.co.jalvivio.members.db.entity.ShopActionEntity;

/**
 * t_店舗属性テーブルのDAO
 */
public class ShopActionDao extends BaseDao {

    private static final String TABLE = DatabaseOpenHelper.TABLE_NAME_SHOP_ACTION;

    private static final RowMapper<ShopActionEntity> MAPPER = c -> new ShopActionEntity(getInt(c, "shop_id"),
            getInt(c, "control_id"), getInt(c, "action_id"), getInt(c, "control_val"),
            getDate(c, "update_datetime"));

    public ShopActionDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * 更新日時が最新の行を取得します。
     */
    public ShopActionEntity findByLatestUpdate() {
        return findLatest(TABLE, "update_datetime", MAPPER);
    }

    /**
     * 店舗の属性のうち更新日時が最新のものを取得します。
     */
    public ShopActionEntity findByShopId(int shopId) {
        // Returns null when the shop has no non-deleted action row.
        return findFirst(TABLE, notDeleted("shop_id = ?"), args(shopId), "update_datetime desc", MAPPER);
    }
}
