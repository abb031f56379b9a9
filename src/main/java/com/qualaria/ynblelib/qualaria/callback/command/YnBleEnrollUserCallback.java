package com.qualaria.ynblelib.qualaria.callback.command;

/**
 * 添加钥匙结果
 */
public interface YnBleEnrollUserCallback {
    // 添加成功
    void onSuccess(int keyId, int keyType, int keyProperty);
    // 等待第 step 步
    void onWaiting(int step);
    // 超时
    void onTimeOut();
    // 继续
    void onContinue();
    // 质量差
    void onBadQuality();
    // 管理员已满
    void onAdminFull(int keyType);
    // 指纹已存在
    void onFingerprintExist();
    // 卡已存在
    void onRFICExist();
    // 密码已存在
    void onPasswordExist();
    // 指纹已满
    void onFingerprintFull();
    // 卡已满
    void onRFICEFull();
    // 密码已满
    void onPasswordFull();
    // 失败
    void onFail();

}
