/*
 * Looks up one news item by id and returns its posting period, or null when absent; delete_flg is
 * not checked.
 */
package jp.co.jalvivio.members.db.dao;

import android.database.sqlite.SQLiteDatabase;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;
import jp.co.jalvivio.members.db.entity.NewsEntity;

/**
 * t_ニュース通知情報テーブルのDAO
 */
public class NewsDao extends BaseDao {

    public NewsDao(SQLiteDatabase db) {
        super(db);
    }

    public NewsEntity findByNewsId(int newsId) {
        return findFirst(DatabaseOpenHelper.TABLE_NAME_NEWS, "news_id = ?", args(newsId), null,
                c -> new NewsEntity(getDate(c, "period_start"), getDate(c, "period_end")));
    }
}
