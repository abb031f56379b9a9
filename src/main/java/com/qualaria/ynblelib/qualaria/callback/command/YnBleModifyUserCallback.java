package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 修改钥匙（属性或密码）结果
 */
public interface YnBleModifyUserCallback {
    // 修改成功
    void onSuccess(int keyId, int keyType, int keyProperty);
    // 管理员已满
    void onAdminFull(int keyType);
    // 密码已存在
    void onPasswordExist();
    // 失败（如唯一管理员改为普通用户、钥匙不存在）
    void onFail();

}
