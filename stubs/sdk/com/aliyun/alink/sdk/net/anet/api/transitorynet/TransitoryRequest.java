// 代替阿里云 Alink SDK 的 TransitoryRequest：一次云端请求（方法名和参数）
package com.aliyun.alink.sdk.net.anet.api.transitorynet;

import java.util.HashMap;
import java.util.Map;

public class TransitoryRequest {

    private String method;
    private Map<String, Object> params = new HashMap<>();

    public TransitoryRequest(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    public Object getParam(String key) {
        return params.get(key);
    }
}
