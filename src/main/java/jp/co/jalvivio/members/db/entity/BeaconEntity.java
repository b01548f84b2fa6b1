/*
 * Immutable holder for a beacon row's update timestamp; it is set once in the constructor and only
 * read afterwards.
 */
package jp.co.jalvivio.members.db.entity;

import java.util.Date;

/**
 * t_beacon情報
 */
public class BeaconEntity {

    private final Date updateDatetime;

    public BeaconEntity(Date updateDatetime) {
        this.updateDatetime = updateDatetime;
    }

    public Date getUpdateDatetime() {
        return updateDatetime;
    }
}
