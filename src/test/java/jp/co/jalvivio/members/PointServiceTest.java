/*
 * Tests the point service client against the stub server: app key lookup by member id or by mail
 * and password, request URL building and signing, XML tag extraction, and the cached my page
 * picture. appKey runs a GetAppKeyAsyncTask and drains background work. It then returns what the
 * result listener received, as an array of the success flag and the key object, whose key1 and
 * key2 fields are read by reflection.
 */
package jp.co.jalvivio.members;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PointServiceTest extends AppTestCase {

    /** アプリキーを取得し、リスナーが受け取った結果を返します。 */
    private static Object[] appKey(GetAppKeyAsyncTask task) {
        // Stays null if the listener never fires, so indexing into the result then fails in the
        // test.
        AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        task.setOnResultListener((ok, appKey) -> result.set(new Object[]{ok, appKey}));
        task.execute();
        finishTasks();
        return result.get();
    }

    @Test
    public void appKeyByMemberIdAndByMailAndPassword() {
        Object[] byId = appKey(new GetAppKeyAsyncTask("N1001"));
        assertEquals(true, byId[0]);
        assertEquals("KEY1-1001", ReflectionHelpers.getField(byId[1], "key1"));
        assertEquals("KEY2-1001", ReflectionHelpers.getField(byId[1], "key2"));

        Object[] byMail = appKey(new GetAppKeyAsyncTask("hanako@example.com", "secret2"));
        assertEquals(true, byMail[0]);
        assertEquals("KEY1-1002", ReflectionHelpers.getField(byMail[1], "key1"));
    }

    @Test
    public void wrongPasswordGivesFalseAndNull() {
        Object[] result = appKey(new GetAppKeyAsyncTask("hanako@example.com", "wrong"));
        assertEquals(false, result[0]);
        // On failure the listener still runs, with false and no key object.
        assertNull(result[1]);
    }

    @Test
    public void urlIsSignedOverItsParametersAndEncodesJapaneseInWindows31J() {
        // In the expected URL the space is encoded as %20, and the Japanese characters are
        // percent-encoded from their Windows-31J bytes.
        String url = ServerUtils.getAppId("端末 1");
        // md5(MS932("tenantCd=7010&shopCd=9999&customAttribute100=端末 1YOUR_SIGNING_KEY"))
        assertEquals("https://api.point-service.jp/cpapi/getAppID?tenantCd=7010&shopCd=9999"
                + "&customAttribute100=%92%5B%96%96%201&signing=73eceaba015472ce6862a998738210ab", url);
    }

    @Test
    public void insMemberSendsAPasswordWithReservedCharactersWhole() {
        String url = ServerUtils.insMember("N1001", "a&b c", "1");
        // Reading the parameter back gives the whole password, so the & and the space were escaped
        // and did not split the query.
        assertEquals("a&b c", Uri.parse(url).getQueryParameter("password"));
    }

    @Test
    public void searchXmlTagFindsTheTagOrGivesEmpty() {
        String xml = "<response><status>success</status><point>120</point></response>";
        assertEquals("120", ServerUtils.searchXmlTag(xml, "point"));
        // A missing tag gives an empty string, not null.
        assertEquals("", ServerUtils.searchXmlTag(xml, "slipNo"));
    }

    @Test
    public void myPageCacheRoundTripsThePictureAndDate() {
        MyPageCache cache = new MyPageCache();
        // With nothing saved yet, both the picture and its date are null.
        assertNull(cache.loadCache(app()));
        assertNull(cache.loadCacheDate(app()));

        View view = new View(app());
        view.setBackgroundColor(Color.BLUE);
        // Measured and laid out at 40x20 so the saved picture must have exactly those dimensions.
        view.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 40, 20);
        cache.saveCache(app(), view);

        Bitmap picture = cache.loadCache(app());
        assertEquals(40, picture.getWidth());
        assertEquals(20, picture.getHeight());
        // The date text depends on the clock, so only its pattern is checked.
        assertTrue(cache.loadCacheDate(app()).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2} 現在"));
    }
}
