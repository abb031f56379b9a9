// 代替阿里 Alink 登录服务的 IAlinkLoginCallback：登录、退出的结果
package com.aliyun.alink.business.login;

public interface IAlinkLoginCallback {
    void onSuccess();

    void onFailure(int code, String msg);
}
