/*
 * Logout handling bound to the MyApplication instance passed at construction.
 */
package jp.co.jalvivio.members;

/**
 * ログアウト処理
 */
public class LogoutService {

    private final MyApplication application;

    public LogoutService(MyApplication application) {
        this.application = application;
    }
}
