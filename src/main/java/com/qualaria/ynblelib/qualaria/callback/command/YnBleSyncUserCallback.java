package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 同步钥匙变更，每条变更一次 onSuccess，最后 onSyncFinish
 */
public interface YnBleSyncUserCallback {
    // operation 1 添加, 0 删除
    void onSuccess(int operation, int keyId, int keyProperty, int keyType);
    // 同步结束
    void onSyncFinish();
    // 失败
    void onFail();

}
