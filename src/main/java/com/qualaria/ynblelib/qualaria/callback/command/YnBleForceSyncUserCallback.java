package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 强制同步全部钥匙，每把钥匙一次 onSuccess，最后 onSyncFinish
 */
public interface YnBleForceSyncUserCallback {
    // 一把钥匙
    void onSuccess(int keyId, int keyProperty, int keyType);
    // 同步结束
    void onSyncFinish();
    // 失败
    void onFail();

}
