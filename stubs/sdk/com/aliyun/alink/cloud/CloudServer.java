// 代替阿里云 Alink 云端：内存中的账号和设备数据，由种子文件载入（系统属性 smartcloudlock.seed，默认 stubs/seed.json）
package com.aliyun.alink.cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * All account and device data lives in static memory, so changes last only until reset() or the
 * process ends, unlike a real cloud service that keeps them.
 */
public class CloudServer {

    // 设备列表的字段（ModelFactory.parseJSONArrayToGateWays 读取的）
    private static final String[] LIST_FIELDS = {"uuid", "displayName", "thumbnail", "mac", "sn", "model", "nickName", "onlineState"};

    private static JSONObject account;
    // 账号绑定的设备，uuid -> 设备数据
    private static Map<String, JSONObject> devices;
    private static String userId;

    static {
        reset();
    }

    // 重新载入种子，未登录
    public static void reset() {
        JSONObject seed;
        try {
            seed = JSON.parseObject(new String(Files.readAllBytes(Paths.get(System.getProperty("smartcloudlock.seed", "stubs/seed.json"))), "UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        long now = System.currentTimeMillis() / 1000;
        account = seed.getJSONObject("account");
        devices = new LinkedHashMap<>();
        userId = null;
        for (int i = 0; i < seed.getJSONArray("devices").size(); i++) {
            JSONObject device = seed.getJSONArray("devices").getJSONObject(i);
            // 种子日志的 ago 是载入前的秒数，时间戳补到 value 的第六段
            JSONArray logs = new JSONArray();
            for (int j = 0; j < device.getJSONArray("logs").size(); j++) {
                JSONObject seedLog = device.getJSONArray("logs").getJSONObject(j);
                long when = now - seedLog.getLongValue("ago");
                logs.add(log(device.getString("uuid"), seedLog.getString("value") + "," + when, when));
            }
            device.put("logs", logs);
            devices.put(device.getString("uuid"), device);
        }
    }

    public static void signIn() {
        userId = account.getString("id");
    }

    public static void signOut() {
        userId = null;
    }

    public static String getUserId() {
        return userId;
    }

    // 处理一次请求：答复（JSONObject / JSONArray 的副本）或 AError
    public static Object serve(TransitoryRequest request) {
        if (userId == null) {
            return new AError(401, "not signed in");
        }
        if (request.getMethod().equals("userDeviceList")) {
            JSONArray list = new JSONArray();
            for (JSONObject device : devices.values()) {
                JSONObject item = new JSONObject();
                for (String field : LIST_FIELDS) {
                    item.put(field, device.get(field));
                }
                list.add(item);
            }
            return JSON.parse(list.toJSONString());
        }
        String uuid = (String) request.getParam("uuid");
        JSONObject device = devices.get(uuid);
        if (device == null) {
            return new AError(404, "device not bound to the account: " + uuid);
        }
        Object answer = answer(uuid, device, request);
        return answer instanceof AError ? answer : JSON.parse(JSON.toJSONString(answer));
    }

    private static Object answer(String uuid, JSONObject device, TransitoryRequest request) {
        JSONObject result = new JSONObject();
        switch (request.getMethod()) {
            case "getPrivateData": {
                String data = device.getJSONObject("privateData").getString((String) request.getParam("key"));
                result.put("dataString", data == null ? "" : data);
                return result;
            }
            case "setPrivateData":
                device.getJSONObject("privateData").put((String) request.getParam("key"), request.getParam("value"));
                return result;
            case "getDetail":
                result.put("managerFlag", device.get("managerFlag"));
                result.put("relAccounts", device.get("relAccounts"));
                return result;
            case "getStatus":
                // 设备还没有上报过状态：没有数据可答
                return device.getJSONObject("status").isEmpty() ? new AError(404, "no status reported") : device.getJSONObject("status");
            case "setStatus": {
                String attribute = (String) request.getParam("attribute");
                long when = Long.parseLong((String) request.getParam("time"));
                if (attribute.equals("Log")) {
                    device.getJSONArray("logs").add(log(uuid, (String) request.getParam("value"), when));
                } else {
                    JSONObject status = new JSONObject();
                    status.put("value", request.getParam("value"));
                    status.put("when", when);
                    device.getJSONObject("status").put(attribute, status);
                }
                return result;
            }
            case "operationLog":
                return operationLog(device.getJSONArray("logs"), (Long) request.getParam("from"), (Long) request.getParam("to"),
                        (Integer) request.getParam("offset"), (Integer) request.getParam("count"));
            case "rename":
                device.put("nickName", request.getParam("name"));
                return result;
            case "unbind":
                devices.remove(uuid);
                return result;
            case "clearData":
                device.put("privateData", new JSONObject());
                device.put("status", new JSONObject());
                device.put("logs", new JSONArray());
                return result;
            case "saveQR":
                result.put("qrKey", UUID.randomUUID().toString().replace("-", ""));
                return result;
            case "unbindByManager": {
                Iterator<Object> it = device.getJSONArray("relAccounts").iterator();
                while (it.hasNext()) {
                    if (((JSONObject) it.next()).getString("auid").equals(request.getParam("auid"))) {
                        it.remove();
                    }
                }
                return result;
            }
            default:
                return new AError(400, "unknown method: " + request.getMethod());
        }
    }

    // from <= when <= to 的日志，从新到旧，跳过 offset 条后最多 count 条
    private static JSONArray operationLog(JSONArray logs, long from, long to, int offset, int count) {
        JSONArray found = new JSONArray();
        for (int i = 0; i < logs.size(); i++) {
            long when = logs.getJSONObject(i).getLongValue("when");
            if (when >= from && when <= to) {
                found.add(logs.get(i));
            }
        }
        Collections.sort(found, new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                return Long.compare(((JSONObject) b).getLongValue("when"), ((JSONObject) a).getLongValue("when"));
            }
        });
        return new JSONArray(found.subList(Math.min(offset, found.size()), Math.min(offset + count, found.size())));
    }

    private static JSONObject log(String uuid, String value, long when) {
        JSONObject log = new JSONObject();
        log.put("uuid", uuid);
        log.put("value", value);
        log.put("when", when);
        return log;
    }
}
