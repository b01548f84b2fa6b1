/*
 * Fetches master data changed since the newest rows already stored and saves it to the local
 * database while advancing a progress bar. The DAOs, database and HTTP client are created in
 * onPreExecute on the UI thread and used later in doInBackground, so they exist only once the task
 * is started with execute. doInBackground builds one GET URL from the latest stored times and
 * downloads the JSON. It stores the member id and passes the JSON to MasterAdapter, which reports
 * each save back through publishProgress. onPostExecute runs whether the download worked or
 * failed, and it always notifies the listener.
 */
package jp.co.jalvivio.members;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.jalvivio.members.db.DatabaseOpenHelper;
import jp.co.jalvivio.members.db.MasterAdapter;
import jp.co.jalvivio.members.db.dao.BeaconActionDao;
import jp.co.jalvivio.members.db.dao.BeaconDao;
import jp.co.jalvivio.members.db.dao.BeaconNotificationHisDao;
import jp.co.jalvivio.members.db.dao.BeaconShopDao;
import jp.co.jalvivio.members.db.dao.EventDao;
import jp.co.jalvivio.members.db.dao.NewsDao;
import jp.co.jalvivio.members.db.dao.ShopActionDao;
import jp.co.jalvivio.members.db.dao.ShopDao;
import jp.co.jalvivio.members.db.entity.BeaconActionEntity;
import jp.co.jalvivio.members.db.entity.BeaconEntity;
import jp.co.jalvivio.members.db.entity.BeaconNotificationHisEntity;
import jp.co.jalvivio.members.db.entity.BeaconShopEntity;
import jp.co.jalvivio.members.db.entity.ShopActionEntity;
import jp.co.jalvivio.members.db.entity.ShopEntity;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * マスタデータダウンロードタスク
 *
 */
public class MasterDownloadAsyncTask extends AsyncTask<Void, Object, Void> {
	private static final String TAG = "MasterDownloadAsyncTask";
	
	/**
	 * Used as the Context for the database helper, the preferences and MasterAdapter.
	 */
	private MainActivity mContext;
	private ProgressBar mProgress;

	/**
	 * Stays null unless setOnDownloadListener is called, and onPostExecute then skips the
	 * callback.
	 */
	private OnDownloadListener mListener;

	private DefaultHttpClient httpClient;
	/**
	 * A single request object that downloadJson reuses by setting a new URI each time.
	 */
	private HttpGet httpGet;
	
	private SQLiteDatabase db;
	private ShopDao shopDao;
	private BeaconDao beaconDao;
	private EventDao eventDao;
	private NewsDao newsDao;
	private ShopActionDao shopActionDao;
	private BeaconActionDao beaconActionDao;
	private BeaconShopDao beaconShopDao;
	private BeaconNotificationHisDao beaconNotificationHisDao;

    /**
     * Handler() binds to the looper of the thread running the constructor, so the task must be
     * built on the UI thread for the posted hide to reach the view.
     */
    private Handler mHandler;  // UIスレッドのハンドラ

    /**
     * コンストラクタ。
     *
     * @param mContext
     * @param mProgress
     */
	public MasterDownloadAsyncTask(MainActivity mContext, ProgressBar mProgress) {
		this.mContext = mContext;
		this.mProgress = mProgress;
        mHandler = new Handler(); 
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPreExecute() {
		Log.d(TAG, "onPreExecute");
		mProgress.setMax(100);
		mProgress.setProgress(0);
		mProgress.setVisibility(View.VISIBLE);

		db = DatabaseOpenHelper.getInstance(mContext).getWritableDatabase();
		shopDao = new ShopDao(db);
		// Soft delete is turned off only on the six DAOs that are queried for latest times;
		// newsDao and eventDao keep their constructed setting.
		shopDao.setSoftDelete(false);
		beaconDao = new BeaconDao(db);
		beaconDao.setSoftDelete(false);
		shopActionDao = new ShopActionDao(db);
		shopActionDao.setSoftDelete(false);
		beaconActionDao = new BeaconActionDao(db);
		beaconActionDao.setSoftDelete(false);
		beaconShopDao = new BeaconShopDao(db);
		beaconShopDao.setSoftDelete(false);
		beaconNotificationHisDao = new BeaconNotificationHisDao(db);
		beaconNotificationHisDao.setSoftDelete(false);
		newsDao = new NewsDao(db);
		eventDao = new EventDao(db);
		
		httpClient = new DefaultHttpClient();
		httpGet = new HttpGet();
		
		// Both cookies are attached here, before doInBackground makes the client's first request.
		CommonUtilities.webviewCookieTo(httpClient, "JSESSIONID");
		CommonUtilities.webviewCookieTo(httpClient, "AWSELBCORS");
		
		PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Void doInBackground(Void... params) {
		Log.d(TAG, "doInBackground");
		try {
			Date defaultDate;
			try {
				// This fixed earliest time is sent for any table that has no rows yet, so an empty
				// table asks for everything after it. The ParseException branch cannot fire for
				// this literal, but it is wrapped so the outer catch handles it.
				defaultDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("1900-01-01 00:00:00");
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}

			ShopEntity latestShop = shopDao.findByLatestUpdate();
			BeaconEntity latestBeacon = beaconDao.findByLatestUpdate();
			ShopActionEntity latestAction = shopActionDao.findByLatestUpdate();
			BeaconActionEntity latestBeaconAction = beaconActionDao.findByLatestUpdate();
			BeaconShopEntity latestBeaconShop = beaconShopDao.findByLatestUpdate();
			BeaconNotificationHisEntity latestBeaconNotificationHis = beaconNotificationHisDao.findByLatestUpdate();

			Date latestShopDate = (latestShop == null) ? defaultDate : latestShop.getUpdateDatetime();
			Date latestBeaconDate = (latestBeacon == null) ? defaultDate : latestBeacon.getUpdateDatetime();
			Date latestActionDate = (latestAction == null) ? defaultDate : latestAction.getUpdateDatetime();
			Date latestBeaconActionDate = (latestBeaconAction == null) ? defaultDate : latestBeaconAction.getUpdateDatetime();
			Date latestBeaconShopDate = (latestBeaconShop == null) ? defaultDate : latestBeaconShop.getUpdateDatetime();
			// Notification history is keyed on its notification time, not on an update time as the
			// other tables are.
			Date latestBeaconNotificationHisDate = (latestBeaconNotificationHis == null) ? defaultDate : latestBeaconNotificationHis.getNotificationDatetime();

			// The formatted dates contain a space; downloadJson turns each one into %20 before
			// building the URI.
			String urlString = "https://master-data.example/myPoint/coupon/viewGetShopBeaconList"
					+ "?t=" + "YOUR_APP_ID" 
					+ "&shopUpdateTime=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", latestShopDate)
					+ "&beaconUpdateTime=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", latestBeaconDate)
					+ "&shopActionUpdateTime=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", latestActionDate)
					+ "&beaconActionUpdateTime=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", latestBeaconActionDate)
					+ "&beaconShopUpdateTime=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", latestBeaconShopDate)
					+ "&beaconNotifHisUpdateTime=" + DateFormat.format("yyyy-MM-dd kk:mm:ss", latestBeaconNotificationHisDate);

			// Progress steps are added to the current value, so 10 then 26 brings the bar to 36
			// when the download ends, and the eight tables add 8 each up to 100.
			publishProgress(10);

			// A status of 400 or higher returns null. extractMemberId then fails with a
			// NullPointerException, which the outer RuntimeException catch logs.
			JSONObject json = downloadJson(urlString);

			// ダウンロード終了
			publishProgress(26);

			// This becomes 0 when the member id is absent, and 0 is still written to preferences.
			int memberId = extractMemberId(json);
			CommonUtilities.setLoginMemberId(PreferenceManager.getDefaultSharedPreferences(mContext),  memberId);
			
			// 取得したデータのDB保存
			MasterAdapter adapter = new MasterAdapter(mContext, json);
			adapter.setOnSavedListener(new MasterAdapter.OnSaved() {

				@Override
				public void onSavedOnce() {
					// This runs once for each save the adapter reports, adding 8 to the bar.
					publishProgress(8);
				}
				
			});
			adapter.save();
			
			try {
				// The bar stays visible at its final value for half a second before the finally
				// block hides it.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (RuntimeException e) {
			Log.d(TAG, e.toString());
			e.printStackTrace();
		} finally {
			try {
				if (mProgress != null) {
					// Views must be changed on the UI thread, so the hide is posted through the
					// handler rather than done here.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mProgress.setVisibility(View.INVISIBLE);
						}
					});
				}
			} catch (RuntimeException ex) {
				Log.w(TAG, ex.toString());
			}
			PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPostExecute(Void result) {
		Log.d(TAG, "onPostExecute");
		// The shop list is flagged for rebuilding even when the download failed.
		ShopListFactory.needsRecreate();
		try {
			if (mProgress != null) {
				mProgress.setVisibility(View.INVISIBLE);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, e.toString());
		}
		if (mListener != null) {
			mListener.onPostDownload();
		}
	}

	/**
	 * URLを指定してJSONファイルをダウンロードします。
	 *
	 * @param urlString URL
	 * @return JSONファイル
	 */
	private JSONObject downloadJson(String urlString) {
		Log.d(TAG, urlString);
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Only spaces are escaped; any other character that URI rejects ends in the
			// RuntimeException below.
			urlString = urlString.replace(" ", "%20");	// 空白文字対策
			httpGet.setURI(new URI(urlString));
			HttpResponse response = httpClient.execute(httpGet);
			// Any status below 400, including redirects, is read as a JSON body.
			if (response.getStatusLine().getStatusCode() < 400) {
				response.getEntity().writeTo(stream);
				String json = stream.toString();
				return new JSONObject(json);
			} else {
				return null;
			}

		} catch (Exception e) {
			// URI, network and JSON parse errors all become this one RuntimeException, which
			// doInBackground catches.
			throw new RuntimeException("masterdata download error");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		try {
			if (mProgress != null) {
				// Each value is an increment added to the current progress, so every
				// publishProgress argument must be an Integer.
				mProgress.setProgress(mProgress.getProgress()
						+ (Integer) values[0]);
			}
		} catch (RuntimeException e) {
			Log.d(TAG, e.toString());
		}
	}

	/**
	 * This expects a "memberId" array whose first element is an object with an int "memberId". It
	 * returns 0 when the key or that element is missing.
	 */
	private int extractMemberId(JSONObject json){
		int ret;
		try{
			ret = ((JSONObject)json.getJSONArray("memberId").get(0)).getInt("memberId");
		}catch(JSONException e){
			Log.d(TAG, "memberId not found");
			ret = 0;
		}catch(ArrayIndexOutOfBoundsException e){
			Log.d(TAG, "memberId not found");
			ret = 0;
		}
		return ret;
	}
	/**
	 * ダウンロード終了後に呼び出されるリスナーを設定します。
	 *
	 * @param mListener リスナー
	 */
	public void setOnDownloadListener(OnDownloadListener mListener) {
		this.mListener = mListener;
	}
}
