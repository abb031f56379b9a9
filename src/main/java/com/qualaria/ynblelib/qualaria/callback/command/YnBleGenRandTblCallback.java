package com.qualaria.ynblelib.qualaria.callback.command;

import com.qualaria.ynblelib.qualaria.model.YnBleTempPswRand;

import java.util.List;

/**
 * 生成临时密码随机数表
 */
public interface YnBleGenRandTblCallback {
    // 种子与随机数（十六进制）
    void onSuccess(String randSeed, List<YnBleTempPswRand> ynBleTempPswRands);
    // 失败
    void onFail();

}
