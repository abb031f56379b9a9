package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 同步历史记录（未同步过的），每条一次 onSuccess，最后 onSyncFinish
 */
public interface YnBleSyncHistoryCallback {
    // historyType 为 YnBleHistoryType，timeStamp 为秒
    void onSuccess(int historyType, int keyId, long timeStamp);
    // 同步结束
    void onSyncFinish();
    // 失败
    void onFail();

}
