/*
 * Immutable holder for the update timestamp of a beacon action row; the value is fixed at
 * construction and only read afterwards.
 */
package jp.co.jalvivio.members.db.entity;

import java.util.Date;

/**
 * t_Beacon属性
 */
public class BeaconActionEntity {

    private final Date updateDatetime;

    public BeaconActionEntity(Date updateDatetime) {
        this.updateDatetime = updateDatetime;
    }

    public Date getUpdateDatetime() {
        return updateDatetime;
    }
}
