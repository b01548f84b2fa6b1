/*
 * Immutable pair of the two app login keys, built from stored preferences.
 */
package jp.co.jalvivio.members;

/**
 * ポイントサービスのアプリログインキー
 */
public class AppKey {

    private final String key1;
    private final String key2;

    public AppKey(String key1, String key2) {
        this.key1 = key1;
        this.key2 = key2;
    }
}
