/*
 * Shared base for the Robolectric tests. Static helpers reach the application, its writable
 * database, table row counts and the shadow location manager. launchApp drives Splash to
 * MainActivity the way a launcher would, and finishTasks waits until queued background work and
 * its UI callbacks have run. resetSingletons runs after each test and clears static instances so
 * the next test starts with a fresh database helper and monitor.
 */
package jp.co.jalvivio.members;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * テストの共通処理。スタブサーバ(127.0.0.1:443)はビルドが起動している。
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Uses the helper's shared instance, so tests read and write the same database the app uses;
     * resetSingletons closes it and clears that instance.
     */
    static SQLiteDatabase db() {
        return DatabaseOpenHelper.getInstance(app()).getWritableDatabase();
    }

    static long count(String table) {
        return DatabaseUtils.queryNumEntries(db(), table);
    }

    /** 端末の現在地を設定します。 */
    static void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Only the GPS provider's last known location is set; code that asks another provider gets
        // nothing from this.
        shadowOf((LocationManager) app().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** ランチャーと同じようにSplashを起動し、750ms後に開かれるMainActivityを起動します。 */
    static ActivityController<MainActivity> launchApp(Intent launch) {
        ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, launch).setup();
        // Advances the main looper's clock by 750ms so Splash's delayed start of MainActivity
        // fires; a shorter wait leaves no started intent to read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        // This intent carries the extras Splash added, such as runMasterDownload, which decide
        // what MainActivity does on setup.
        Intent next = shadowOf(app()).getNextStartedActivity();
        // finish()したSplashをシステムと同じように破棄する
        splash.pause().stop().destroy();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Drains any download MainActivity started during setup, so callers see filled tables and
        // a finished progress bar.
        finishTasks();
        return main;
    }

    /** 実行中のAsyncTaskが終わり、その結果がUIスレッドで処理されるまで待ちます。 */
    static void finishTasks() {
        AtomicBoolean done = new AtomicBoolean();
        // AsyncTask.execute uses the serial default executor, so this marker runs only after tasks
        // queued before it; once done is true, those tasks have finished.
        AsyncTask.execute(() -> done.set(true));
        // Fails with an assertion after 30 seconds, for example when a task waits on a server that
        // never answers.
        long limit = System.currentTimeMillis() + 30000;
        while (!done.get()) {
            assertTrue("AsyncTaskが終わりません", System.currentTimeMillis() < limit);
            // Idling the main looper on each pass lets results already posted to the UI thread run
            // while the marker waits its turn.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle so the final task's onPostExecute, posted just before the marker ran,
        // completes before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** スタブサーバのメンテナンス(全APIが503を返す)を切り替えます。 */
    static void setMaintenance(boolean on) {
        // Calls doInBackground directly, so the request runs synchronously on the test thread and
        // the stub's mode has changed before the next step.
        new HttpAsyncTask().doInBackground("https://members-app.example/stub/maintenance?on=" + on);
    }

    /** アプリのプロセスごとに1つのシングルトンを、テストごとに作り直させます。 */
    @After
    public void resetSingletons() {
        // Switched off first so a test that turned maintenance on cannot make the next test's
        // requests fail.
        setMaintenance(false);
        // The connection is closed before the static field is cleared; clearing the field alone
        // would leave the old connection open.
        DatabaseOpenHelper.getInstance(app()).close();
        ReflectionHelpers.setStaticField(DatabaseOpenHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(ApplicationStateMonitor.class, "instance", null);
        ReflectionHelpers.setStaticField(BeaconController.class, "scanner", null);
        // Marks the cached shop lists for rebuilding so they are not carried over from the
        // previous test's data.
        ShopListFactory.needsRecreate();
    }
}
