// スタブ: プッシュ通知SDK(レジストリで配布されていない)の代わり。初期化を記録してログに出すだけ。
package com.nifcloud.mbaas.core;

import android.content.Context;
import android.util.Log;

public class NCMB {
    private static final String TAG = "NCMB";

    static String applicationKey;

    /**
     * Ignores context and clientKey, unlike the real SDK, which keeps both.
     */
    public static void initialize(Context context, String applicationKey, String clientKey) {
        NCMB.applicationKey = applicationKey;
        Log.d(TAG, "initialize: " + applicationKey);
    }
}
