// スタブ: プッシュ通知SDK(レジストリで配布されていない)の代わり。開封の記録をログに出すだけ。
package com.nifcloud.mbaas.core;

import android.content.Intent;
import android.util.Log;

public class NCMBPush {
    private static final String TAG = "NCMBPush";

    /**
     * Only logs, unlike the real SDK, which records the open on the server.
     */
    public static void trackAppOpened(Intent intent) {
        if (NCMB.applicationKey == null) {
            Log.d(TAG, "trackAppOpened: 未初期化");
            return;
        }
        Log.d(TAG, "trackAppOpened: " + intent);
    }
}
