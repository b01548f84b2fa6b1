package jp.co.jalvivio.members;

/**
 * アプリケーションの状態
 */
public enum ApplicationState {
    /** 生成済みのActivityがない */
    NO_ACTIVITY,
    /** 表示中のActivityがある */
    FOREGROUND,
    /** Activityはあるがすべて非表示 */
    BACKGROUND,
}
