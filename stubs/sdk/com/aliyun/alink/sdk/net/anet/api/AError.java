// 代替阿里云 Alink SDK 的 AError：一次请求失败的错误码与说明
package com.aliyun.alink.sdk.net.anet.api;

public class AError {

    private int code;
    private String msg;

    public AError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
