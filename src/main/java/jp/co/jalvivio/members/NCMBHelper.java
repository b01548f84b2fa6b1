/*
 * Initializes the NCMB push SDK with the application context and the app and client keys.
 */
package jp.co.jalvivio.members;

import android.content.Context;

import com.nifcloud.mbaas.core.NCMB;

/**
 * プッシュ通知SDKの初期化
 */
public class NCMBHelper {

    public static void init(Context context) {
        NCMB.initialize(context.getApplicationContext(), "YOUR_APPLICATION_KEY", "YOUR_CLIENT_KEY");
    }
}
