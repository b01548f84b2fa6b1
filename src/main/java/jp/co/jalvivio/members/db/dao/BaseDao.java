/*
 * Base for the table DAOs: runs queries on one SQLiteDatabase, maps each cursor row with a
 * RowMapper, and converts dates to and from yyyy-MM-dd HH:mm:ss text. Subclasses build lookups
 * from find, findFirst and findLatest and wrap selections with notDeleted to hide rows whose
 * delete_flg is set while soft delete is on.
 */
package jp.co.jalvivio.members.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DAOの共通処理。日時は"yyyy-MM-dd HH:mm:ss"の文字列で保存する。
 */
public abstract class BaseDao {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    protected final SQLiteDatabase db;

    // 論理削除(delete_flgが立った行を除く)の有無
    private boolean softDelete = true;

    protected BaseDao(SQLiteDatabase db) {
        this.db = db;
    }

    public void setSoftDelete(boolean softDelete) {
        this.softDelete = softDelete;
    }

    /**
     * 論理削除が有効なら削除済みの行を除く条件を付けます。
     */
    protected String notDeleted(String selection) {
        if (!softDelete) {
            return selection;
        }
        // The caller's selection is parenthesised so an OR in it cannot bypass the flag, e.g. "a =
        // ? or b = ?" becomes "(a = ? or b = ?) and delete_flg = 0".
        return selection == null ? "delete_flg = 0" : "(" + selection + ") and delete_flg = 0";
    }

    protected <T> List<T> find(String table, String selection, String[] args, String orderBy, String limit,
                               RowMapper<T> mapper) {
        // Null columns selects every column, so mappers can read any column by name; the cursor is
        // closed even if a mapper throws.
        Cursor c = db.query(table, null, selection, args, null, null, orderBy, limit);
        try {
            List<T> list = new ArrayList<T>();
            while (c.moveToNext()) {
                list.add(mapper.map(c));
            }
            return list;
        } finally {
            c.close();
        }
    }

    /**
     * 条件に合う先頭の行を取得します。
     *
     * @return 該当なしの場合<tt>null</tt>
     */
    protected <T> T findFirst(String table, String selection, String[] args, String orderBy, RowMapper<T> mapper) {
        List<T> list = find(table, selection, args, orderBy, "1", mapper);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * 指定した日時の列が最新の行を取得します。
     */
    protected <T> T findLatest(String table, String column, RowMapper<T> mapper) {
        // Sorting the date text descending gives newest first because this fixed-width format
        // orders like time; SQL NULLs sort last in descending order.
        return findFirst(table, notDeleted(null), null, column + " desc", mapper);
    }

    protected static String[] args(int value) {
        return new String[]{String.valueOf(value)};
    }

    protected static Integer getInteger(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        // Returns null for SQL NULL, unlike getInt, which has no null check.
        return c.isNull(index) ? null : c.getInt(index);
    }

    protected static int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    protected static Double getDouble(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? null : c.getDouble(index);
    }

    protected static String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    protected static Date getDate(Cursor c, String column) {
        String text = getString(c, column);
        if (text == null) {
            return null;
        }
        try {
            // A new formatter per call, in the device's default time zone; unparsable text yields
            // null rather than an exception.
            return new SimpleDateFormat(DATE_FORMAT).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    protected static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
    }

    protected interface RowMapper<T> {
        T map(Cursor c);
    }
}
