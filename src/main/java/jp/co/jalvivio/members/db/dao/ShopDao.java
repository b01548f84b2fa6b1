/*
 * Reads the shop table, mapping id, brand ids, coordinates and update time; every lookup hides
 * rows with delete_flg set.
 */
package jp.co.jalvivio.members.db.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;
import jp.co.jalvivio.members.db.entity.ShopEntity;

/**
 * t_店舗テーブルのDAO
 */
public class ShopDao extends BaseDao {

    private static final String TABLE = DatabaseOpenHelper.TABLE_NAME_SHOP;

    private static final RowMapper<ShopEntity> MAPPER = c -> new ShopEntity(getInt(c, "shop_id"),
            getString(c, "brand_ids"), getDouble(c, "latitude"), getDouble(c, "longitude"),
            getDate(c, "update_datetime"));

    public ShopDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * 更新日時が最新の行を取得します。
     */
    public ShopEntity findByLatestUpdate() {
        return findLatest(TABLE, "update_datetime", MAPPER);
    }

    public ShopEntity findByShopId(int shopId) {
        // No ordering is given, so if several rows share the id, SQLite's row order decides which
        // one is returned.
        return findFirst(TABLE, notDeleted("shop_id = ?"), args(shopId), null, MAPPER);
    }

    public List<ShopEntity> findAll() {
        // All non-deleted shops sorted by ascending shop id; an empty table gives an empty list.
        return find(TABLE, notDeleted(null), null, "shop_id", null, MAPPER);
    }
}
