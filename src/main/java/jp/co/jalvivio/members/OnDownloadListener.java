/*
 * Callback run after master data download finishes; MainActivity registers geofences from it.
 */
package jp.co.jalvivio.members;

/**
 * マスタデータダウンロード終了リスナー
 */
public interface OnDownloadListener {
    void onPostDownload();
}
