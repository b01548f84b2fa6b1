/*
 * Looks up one event by id and returns its period bounds, or null; soft-deleted rows are not
 * excluded here.
 */
package jp.co.jalvivio.members.db.dao;

import android.database.sqlite.SQLiteDatabase;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;
import jp.co.jalvivio.members.db.entity.EventEntity;

/**
 * t_イベント通知情報テーブルのDAO
 */
public class EventDao extends BaseDao {

    public EventDao(SQLiteDatabase db) {
        super(db);
    }

    public EventEntity findByEventId(int eventId) {
        return findFirst(DatabaseOpenHelper.TABLE_NAME_EVENT, "event_id = ?", args(eventId), null,
                c -> new EventEntity(getDate(c, "period_start"), getDate(c, "period_end")));
    }
}
