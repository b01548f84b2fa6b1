/*
 * Immutable pair of start and end dates that bound an event's period; either bound may be null,
 * and the period tests pass null to mean an open bound.
 */
package jp.co.jalvivio.members.db.entity;

import java.util.Date;

/**
 * t_イベント通知情報(期間管理)
 */
public class EventEntity {

    private final Date periodStart;
    private final Date periodEnd;

    public EventEntity(Date periodStart, Date periodEnd) {
        this.periodStart = periodStart;
        this.periodEnd = periodEnd;
    }

    public Date getPeriodStart() {
        return periodStart;
    }

    public Date getPeriodEnd() {
        return periodEnd;
    }
}
