package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 删除钥匙结果
 */
public interface YnBleClearUserCallback {
    // 删除成功
    void onSuccess(int keyIndex);
    // 不能删除唯一管理员
    void onDelOnlyAdmin();
    // 失败
    void onFail();

}
