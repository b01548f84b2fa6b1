/*
 * Immutable holder for the update timestamp of a beacon-to-shop relation row, fixed when the
 * object is built.
 */
package jp.co.jalvivio.members.db.entity;

import java.util.Date;

/**
 * t_Beacon店舗リレーション
 */
public class BeaconShopEntity {

    private final Date updateDatetime;

    public BeaconShopEntity(Date updateDatetime) {
        this.updateDatetime = updateDatetime;
    }

    public Date getUpdateDatetime() {
        return updateDatetime;
    }
}
