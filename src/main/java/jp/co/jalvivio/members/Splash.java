/*
 * Shows a splash layout at launch and, 750 ms later, starts MainActivity and finishes itself.
 * onCreate takes a web URL, item id and coordinate id from a VIEW deep link's query, falling back
 * to the url extra for the web URL. Those fields go into the forwarded intent along with all
 * original extras and runMasterDownload set to true. The back key is swallowed while the splash is
 * shown. A surface callback can instead play a bundled video and start the same intent when
 * playback completes.
 */
package jp.co.jalvivio.members;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import com.nifcloud.mbaas.core.NCMBPush;

/**
 * スプラッシュ画面<br />
 * アプリ起動時の初めの画面
 *
 */
public class Splash extends Activity   {
    private static final String TAG = "Splash";

    private String webUrl = null;
    private String itemId = null;
    private String coordinateId = null;
    private Handler handler;

    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Intialize the NCMB SDK
        NCMBHelper.init(this);

        // Call the NCMBPush tracking event
        NCMBPush.trackAppOpened(getIntent());

        Intent lIntent = getIntent();

        // Only a VIEW intent with data supplies the three query values; a missing parameter stays
        // null.
        if (Intent.ACTION_VIEW.equals(lIntent.getAction())) {
            //ウェブ URLを取得
            Uri lUri = lIntent.getData();
            if (lUri != null) {
                //ウェブ URL のパラメータを取得
                webUrl = lUri.getQueryParameter("url");
                coordinateId = lUri.getQueryParameter("coordinateId");
                itemId = lUri.getQueryParameter("itemId");
            }
        }
        // Either source can set webUrl, but itemId and coordinateId come only from the link.
        if (webUrl == null)
            webUrl = lIntent.getStringExtra("url");

        setContentView(R.layout.splash_image);

        handler = new Handler();
        handler.postDelayed(new Runnable(){
            public void run(){
                // 一定時間経過後にメイン画面へ遷移する

                Intent intent = new Intent(Splash.this, MainActivity.class);
                // Copying the launch extras first lets the explicit puts below override any keys
                // with the same name.
                intent.putExtras(getIntent());
                intent.putExtra("webUrl", webUrl);

                intent.putExtra("itemId",itemId);
                intent.putExtra("coordinateId",coordinateId);

                intent.putExtra("runMasterDownload", true);

                Bundle bundle = intent.getExtras();

                // A null extra, such as itemId when the link lacked it, makes value.toString()
                // throw; the catch ends only the logging, so the transition still runs.
                try {
                    for (String key : bundle.keySet() )
                    {
                        Object value = bundle.get(key);
                        Log.d(TAG, String.format("postDelayed run intent %s %s (%s)", key, value.toString(), value.getClass().getName()));
                    }
                }catch (NullPointerException e){
                    Log.d(TAG, "postDelayed run intent no data");
                }

                startActivity(intent);
                finish();

            }
        }, 750);

    }

    @Override
    protected void onDestroy() {
        // 作り直された画面が自分の遷移を予約するので、破棄された画面の遷移は取り消す
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Consuming the back key keeps the user from closing the splash before the transition; other
     * keys get default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Plays the raw splash video on the surface and moves on when playback ends; a setup failure
     * is only printed, so this path then starts no transition.
     */
    private final SurfaceHolder.Callback splashViewCallback = new SurfaceHolder.Callback() {

        private MediaPlayer mp;


        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {

            Uri video = Uri.parse("android.resource://" + getPackageName() +"/"+R.raw.spplash_movie);
            try {
                mp = new MediaPlayer();
                mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                mp.setDataSource(Splash.this, video);
                mp.setDisplay(surfaceHolder);
                mp.prepare();
                mp.start();
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Intent intent = new Intent(Splash.this, MainActivity.class);
                        intent.putExtras(getIntent());
                        intent.putExtra("webUrl", webUrl);
                        intent.putExtra("itemId",itemId);
                        intent.putExtra("coordinateId",coordinateId);
                        intent.putExtra("runMasterDownload", true);
                        startActivity(intent);
                        finish();
                    }
                });

            }catch (Exception e){
                e.printStackTrace();
            }

        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Releasing the player when the surface goes away frees it, and clearing mp keeps a
            // second destroy from releasing it twice.
            if(mp != null){
                mp.release();
                mp = null;
            }
        }
    };


}
