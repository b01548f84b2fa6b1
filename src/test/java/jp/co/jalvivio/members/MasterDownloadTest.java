/*
 * Checks the master data download and the database layer it fills. Each test starts logged in
 * through a session cookie. launchApp runs the download Splash requests, and afterwards the tests
 * read back rows per table, the progress bar and the saved member id. Other tests repeat the
 * download to show only newer rows are added, force a server error through the stub's maintenance
 * mode, and toggle ShopDao's soft-delete filter. The last one compares the schema of an upgraded
 * version 1 database with that of a fresh install.
 */
package jp.co.jalvivio.members;

import static jp.co.jalvivio.members.db.DatabaseOpenHelper.*;
import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ProgressBar;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;
import jp.co.jalvivio.members.db.dao.ShopDao;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class MasterDownloadTest extends AppTestCase {

    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Before
    public void login() {
        CookieManager.getInstance().setCookie("https://members-app.example/myPoint/", "JSESSIONID=SESSION1001");
    }

    @Test
    public void downloadFromAppStartFillsTablesAndMemberId() {
        MainActivity main = launchApp(LAUNCHER).get();

        ProgressBar bar = main.findViewById(R.id.progress_bar);
        assertEquals(100, bar.getProgress());
        assertEquals(View.INVISIBLE, bar.getVisibility());
        String[] tables = {TABLE_NAME_SHOP, TABLE_NAME_BEACON, TABLE_NAME_SHOP_ACTION, TABLE_NAME_BEACON_ACTION,
                TABLE_NAME_BEACON_SHOP, TABLE_NAME_BEACON_NOTIFICATION_HIS, TABLE_NAME_EVENT, TABLE_NAME_NEWS};
        // Expected row counts, index for index with tables; the stub server's data fixes these
        // numbers.
        long[] rows = {5, 1, 3, 1, 1, 1, 2, 1};
        for (int i = 0; i < tables.length; i++) {
            assertEquals(tables[i], rows[i], count(tables[i]));
        }
        assertEquals(1001, CommonUtilities.getLoginMemberId(PreferenceManager.getDefaultSharedPreferences(main)));
    }

    @Test
    public void secondDownloadAddsOnlyRowsNewerThanTheLatest() {
        launchApp(LAUNCHER);
        // 最新の店舗5を消し、古い店舗1を書き換える
        db().delete(TABLE_NAME_SHOP, "shop_id = ?", new String[]{"5"});
        ContentValues values = new ContentValues();
        values.put("latitude", "1.5");
        db().update(TABLE_NAME_SHOP, values, "shop_id = ?", new String[]{"1"});

        // The second download adds only rows newer than the latest update still stored: shop 5
        // comes back and the count returns to 5, but the older shop 1 keeps its edited latitude of
        // 1.5.
        launchApp(LAUNCHER);

        assertEquals(5, count(TABLE_NAME_SHOP));
        assertEquals(1.5, new ShopDao(db()).findByShopId(1).getLatitude(), 0);
        // The history table still has one row, so the repeated download did not duplicate it.
        assertEquals(1, count(TABLE_NAME_BEACON_NOTIFICATION_HIS));
    }

    @Test
    public void serverErrorStillCallsListenerAndHidesBar() {
        setMaintenance(true);
        // Built without the launch intent, so MainActivity starts no download of its own and only
        // the task below runs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ProgressBar bar = main.findViewById(R.id.progress_bar);
        AtomicBoolean called = new AtomicBoolean();
        MasterDownloadAsyncTask task = new MasterDownloadAsyncTask(main, bar);
        // The listener is expected to fire even though every API call returns 503.
        task.setOnDownloadListener(() -> called.set(true));

        task.execute();
        finishTasks();

        assertTrue(called.get());
        assertEquals(View.INVISIBLE, bar.getVisibility());
        // Nothing was stored because every request failed.
        assertEquals(0, count(TABLE_NAME_SHOP));
    }

    @Test
    public void softDeleteHidesDeletedRowsUnlessTurnedOff() {
        launchApp(LAUNCHER);
        ShopDao dao = new ShopDao(db());
        // Soft delete is on by default. Shop 5 is marked deleted, so findAll, findByShopId and the
        // latest-update lookup all skip it, and the latest becomes shop 4.
        assertEquals(4, dao.findAll().size());
        assertNull(dao.findByShopId(5));
        assertEquals(4, dao.findByLatestUpdate().getShopId());

        // With the filter off, the deleted row is counted and found again.
        dao.setSoftDelete(false);
        assertEquals(5, dao.findAll().size());
        assertNotNull(dao.findByShopId(5));
        assertEquals(5, dao.findByLatestUpdate().getShopId());
    }

    @Test
    public void upgradeFromVersion1ReachesTheNewInstallSchema() {
        // Builds a database file under the name the helper opens, using the helper's private
        // version 1 creation step.
        File file = app().getDatabasePath("masterdata");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        ReflectionHelpers.callInstanceMethod(new DatabaseOpenHelper(app()), "updateDbVersion1",
                ClassParameter.from(SQLiteDatabase.class, old));
        // Marked as version 1 so the next open through the helper runs the upgrade path.
        old.setVersion(1);
        old.close();
        // db() opens the file through the helper, which upgrades it; the resulting schema is
        // captured before the reset.
        String upgraded = schema();

        // Closes and forgets the upgraded database and deletes its file, so the next db() creates
        // a fresh install to compare against.
        resetSingletons();
        app().deleteDatabase("masterdata");
        assertEquals(schema(), upgraded);
    }

    private static String schema() {
        StringBuilder schema = new StringBuilder();
        // Ordered by name so both schemas list their entries in the same order, whatever order
        // they were created in.
        Cursor c = db().rawQuery("select sql from sqlite_master order by name", null);
        while (c.moveToNext()) {
            schema.append(c.getString(0)).append('\n');
        }
        c.close();
        return schema.toString();
    }
}
