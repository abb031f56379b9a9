package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 连接认证结果，其它命令都要先认证
 */
public interface YnBleRequestAuthCallback {
    // 认证成功
    void onSuccess();
    // 认证失败（用户密钥不对）
    void onFail();

}
