/*
 * Starts and stops one Bluetooth LE scan for the whole process, logging each scan result and
 * failure through a single static callback. The static scanner field doubles as the running flag:
 * it is set only after startScan returns, so a call that finds Bluetooth off or hits a
 * SecurityException leaves it null and a later startMonitoring tries again. Both methods are
 * synchronized on the class, so the check and update of that field cannot interleave.
 */
package jp.co.jalvivio.members;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

/**
 * Bluetooth LEのスキャンによるビーコン監視
 */
public class BeaconController {

    private static final String TAG = "BeaconController";

    private static BluetoothLeScanner scanner;

    private static final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Log.d(TAG, "ビーコンを検知: " + result.getDevice().getAddress() + " rssi=" + result.getRssi());
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(TAG, "スキャン失敗: " + errorCode);
        }
    };

    public static synchronized void startMonitoring() {
        if (scanner != null) {
            return;
        }
        Context context = MyApplication.getInstance();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            Log.d(TAG, "Bluetoothが利用できません");
            return;
        }
        try {
            BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
            leScanner.startScan(callback);
            scanner = leScanner;
            Log.d(TAG, "スキャン開始");
        } catch (SecurityException e) {
            Log.w(TAG, e.toString());
        }
    }

    public static synchronized void stopMonitoring() {
        if (scanner == null) {
            return;
        }
        try {
            scanner.stopScan(callback);
            Log.d(TAG, "スキャン停止");
        } catch (SecurityException e) {
            Log.w(TAG, e.toString());
        }
        // Cleared even when stopScan threw, so the next start is not blocked.
        scanner = null;
    }
}
