/*
 * Immutable pair of start and end dates that bound a news item's period; either bound may be null,
 * and the period tests pass null to mean an open bound.
 */
package jp.co.jalvivio.members.db.entity;

import java.util.Date;

/**
 * t_ニュース通知情報(期間管理)
 */
public class NewsEntity {

    private final Date periodStart;
    private final Date periodEnd;

    public NewsEntity(Date periodStart, Date periodEnd) {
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
