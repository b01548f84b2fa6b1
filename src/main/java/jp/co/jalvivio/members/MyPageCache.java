/*
 * Saves a snapshot of a view as a JPEG in app-private storage, together with a text file holding
 * the time it was taken. It reads both files back later. loadCache and loadCacheDate return null
 * when their file is missing or unreadable, so callers must handle a missing snapshot.
 */
package jp.co.jalvivio.members;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.view.View;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

public class MyPageCache {

	public void saveCache(Context context, View view) {
		Bitmap viewBitmap = getViewBitmap(view);

		// The timestamp is made at save time, so loadCacheDate reports when the snapshot was
		// taken, not when it is read.
		String cache_date = (String)DateFormat.format("yyyy/MM/dd kk:mm 現在", Calendar.getInstance());


		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput("mypage_cache.jpg", Context.MODE_PRIVATE);
			// The date file is written and closed before the image is compressed. The date is
			// therefore updated even when the view gives no bitmap, and closing the writer also
			// closes fos2.
			FileOutputStream fos2 = context.openFileOutput("cache_date.txt", Context.MODE_PRIVATE);
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(fos2, "UTF-8"));
			writer.append(cache_date);
			writer.close();
			if(viewBitmap!=null){
				// Quality 100 is the highest JPEG setting that Bitmap.compress accepts.
				viewBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private Bitmap getViewBitmap(View view) {
		view.setDrawingCacheEnabled(true);
		Bitmap cache = view.getDrawingCache();
		if(cache==null)	return null;
		// The new bitmap is taken while the drawing cache is still enabled, before the next line
		// turns the cache off.
		Bitmap ret = Bitmap.createBitmap(cache);
		view.setDrawingCacheEnabled(false);

		return ret;
	}

	public Bitmap loadCache(Context context){
		Bitmap ret = null;
		try (FileInputStream fis = context.openFileInput("mypage_cache.jpg")) {
			// decodeStream returns null when the file exists but cannot be decoded as an image.
			ret = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public String loadCacheDate(Context context){
		ArrayList<String> list = new ArrayList<String>();
		try (FileInputStream fis = context.openFileInput("cache_date.txt");
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"))) {
			String str = reader.readLine();
			while(str!=null){
				list.add(str);
				str = reader.readLine();
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Every line is read, but only the first is returned; a file with no lines gives null.
		if(list.size()!=0){
			return list.get(0);
		}
		return null;
	}
}
