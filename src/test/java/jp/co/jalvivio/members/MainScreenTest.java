/*
 * Covers the launch screens and small app-wide helpers without going through launchApp.
 * splashAfter750ms resolves a launch intent through the package manager and checks that the
 * resolved screen starts nothing before its delay and consumes Back. After advancing the main
 * looper 750ms, it returns the MainActivity intent that screen starts. Other tests build
 * MainActivity directly to check the loaded page and when the download runs. The rest check
 * application state across lifecycle steps, the two-key app key rule, and the news and event
 * period helpers with null bounds.
 */
package jp.co.jalvivio.members;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.Date;

import jp.co.jalvivio.members.db.entity.EventEntity;
import jp.co.jalvivio.members.db.entity.NewsEntity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppTestCase {

    /** システムと同じくインテントを PackageManager で解決し、解決先の画面を起動して 750ms 待つ */
    private static Intent splashAfter750ms(Intent launch) throws Exception {
        // Resolving through the package manager checks that the manifest routes this intent; if no
        // activity matches, assertNotNull fails with the intent text.
        ResolveInfo info = app().getPackageManager().resolveActivity(launch, 0);
        assertNotNull(launch.toString(), info);
        Activity splash = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // Nothing may start before the delay has run.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // onKeyDown returning true shows Back is consumed, and the screen still finishes on
        // schedule afterwards.
        assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Each hand-off checked here asks MainActivity to run the master download.
        assertTrue(next.getBooleanExtra("runMasterDownload", false));
        return next;
    }

    @Test
    public void splashFromLauncherOpensMainAfter750msAndSwallowsBack() throws Exception {
        Intent next = splashAfter750ms(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra("url", "https://members-app.example/myPoint/news"));
        // The launcher's url extra is forwarded under the key webUrl.
        assertEquals("https://members-app.example/myPoint/news", next.getStringExtra("webUrl"));
    }

    @Test
    public void splashFromViewIntentPassesItsQueryParameters() throws Exception {
        Intent next = splashAfter750ms(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://members-app.example/open?url=https%3A%2F%2Fmembers-app.example%2Fitem&itemId=12&coordinateId=34"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        // The url query parameter arrives decoded, and itemId and coordinateId are copied over as
        // strings.
        assertEquals("https://members-app.example/item", next.getStringExtra("webUrl"));
        assertEquals("12", next.getStringExtra("itemId"));
        assertEquals("34", next.getStringExtra("coordinateId"));
    }

    @Test
    public void mainActivityLoadsThePageAndRunsTheDownloadOnlyWhenAsked() {
        // Built without an intent, so there is no webUrl and no download request, and the default
        // page is loaded.
        MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://members-app.example/myPoint/",
                shadowOf((WebView) plain.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertNotNull(shadowOf((WebView) plain.findViewById(R.id.web_view)).getWebViewClient());
        // No download was requested, so the bar stays invisible.
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.progress_bar).getVisibility());

        Intent intent = new Intent(app(), MainActivity.class)
                .putExtra("webUrl", "https://members-app.example/myPoint/news").putExtra("runMasterDownload", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ProgressBar bar = main.findViewById(R.id.progress_bar);
        assertSame(main, app().getMainActivity());
        assertEquals("https://members-app.example/myPoint/news",
                shadowOf((WebView) main.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Visible while the download runs; finishTasks then lets it complete at 100.
        assertEquals(View.VISIBLE, bar.getVisibility());
        finishTasks();
        assertEquals(100, bar.getProgress());
    }

    @Test
    public void monitorFollowsActivitiesToNoActivity() {
        // NO_ACTIVITY before any activity exists; create alone gives BACKGROUND, start makes the
        // app foreground, stop returns it to BACKGROUND, and destroy returns it to NO_ACTIVITY.
        assertEquals(ApplicationState.NO_ACTIVITY, app().getApplicationState());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(ApplicationState.BACKGROUND, app().getApplicationState());
        main.start();
        assertTrue(CommonUtilities.isForeground(app()));
        main.stop();
        assertEquals(ApplicationState.BACKGROUND, app().getApplicationState());
        assertFalse(CommonUtilities.isForeground(app()));
        main.destroy();
        assertEquals(ApplicationState.NO_ACTIVITY, app().getApplicationState());
    }

    @Test
    public void hasAppKeyOnlyWithBothKeys() {
        // Both AppLoginKey1 and AppLoginKey2 in brand_pref are needed; either one alone still
        // gives false.
        assertFalse(app().hasAppKey());
        app().getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit().putString("AppLoginKey1", "K1").commit();
        assertFalse(app().hasAppKey());
        app().getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit().putString("AppLoginKey2", "K2").commit();
        assertTrue(app().hasAppKey());
    }

    @Test
    public void periodChecksIncludeOpenBoundsAndExcludeOutside() {
        // Bounds one minute either side of now keep these checks insensitive to how long the test
        // takes.
        Date past = new Date(System.currentTimeMillis() - 60000);
        Date future = new Date(System.currentTimeMillis() + 60000);
        assertTrue(CommonUtilities.checkNewsInPeriod(new NewsEntity(past, future)));
        // Null bounds count as open: news with neither bound is in period, while a future start
        // excludes it even with no end.
        assertTrue(CommonUtilities.checkNewsInPeriod(new NewsEntity(null, null)));
        assertFalse(CommonUtilities.checkNewsInPeriod(new NewsEntity(future, null)));
        // An event whose end has passed is unavailable; one that started in the past with no end
        // is available.
        assertFalse(CommonUtilities.checkEventAvailable(new EventEntity(null, past)));
        assertTrue(CommonUtilities.checkEventAvailable(new EventEntity(past, null)));
    }
}
