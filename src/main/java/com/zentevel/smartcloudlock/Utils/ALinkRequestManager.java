/*
 * Builds cloud requests for the account's devices and hands each one to TransitoryClient through
 * send. Device-scoped calls start from deviceRequest, which sets the method name and "uuid", and
 * then add their own params. The key-list helpers sit on top of the private-data calls and save or
 * load the lock's whole key list as one JSON string under "QualariaKeys". Callbacks get the raw
 * response object, which callers cast to the shape each method returns.
 */
package com.zentevel.smartcloudlock.Utils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryClient;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.zentevel.smartcloudlock.Model.Factory.ModelFactory;
import com.zentevel.smartcloudlock.Model.QualariaKey;

import java.util.List;

/**
 * 云端请求：每个请求交给 SDK 发送，答复在主线程回调（回调可为 null）
 */
public class ALinkRequestManager {

    /**
     * Private-data key for the whole key list. The read and write helpers must use the same name,
     * or saved keys would not be found.
     */
    private static final String QUALARIA_KEYS = "QualariaKeys";

    /**
     * Raw callback: onSuccess gets the SDK's response object uncast, and onFailed gets the request
     * and the SDK error.
     */
    public interface RequestCallBack {
        void onSuccess(Object object);

        void onFailed(TransitoryRequest request, AError error);
    }

    public interface GetQualariaKeysFromCloudCallback {
        void onSuccess(List<QualariaKey> qualariaKeys);

        void onFail();
    }

    public interface PutQualariaKeysToCloudCallback {
        void onSuccess();

        void onFail();
    }

    /**
     * 账号的设备列表（JSONArray，ModelFactory.parseJSONArrayToGateWays 解析）
     */
    public static void requestUserDeviceList(RequestCallBack callBack) {
        // Not device-scoped, so no uuid param is added.
        send(new TransitoryRequest("userDeviceList"), callBack);
    }

    /**
     * 读私有数据：{"dataString": ...}，未保存过为 ""
     */
    public static void requestRetrieveDevicePrivateData(String uuid, String key, RequestCallBack callBack) {
        TransitoryRequest request = deviceRequest("getPrivateData", uuid);
        request.putParam("key", key);
        send(request, callBack);
    }

    /**
     * Sends value under key; requestRetrieveDevicePrivateData with the same uuid and key is the
     * matching read.
     */
    public static void requestBackUpDevicePrivateData(String uuid, String key, String value, RequestCallBack callBack) {
        TransitoryRequest request = deviceRequest("setPrivateData", uuid);
        request.putParam("key", key);
        request.putParam("value", value);
        send(request, callBack);
    }

    /**
     * Reads the saved key list and parses it with ModelFactory; any request failure becomes onFail
     * with no error detail.
     */
    public static void getQualariaKeysFromCloud(String uuid, final GetQualariaKeysFromCloudCallback callback) {
        requestRetrieveDevicePrivateData(uuid, QUALARIA_KEYS, new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                // The response is cast to JSONObject before parsing. callback is called without a
                // null check, so here it must not be null, unlike a RequestCallBack passed to
                // send.
                callback.onSuccess(ModelFactory.parseJSONObjectToQualariaKeys((JSONObject) object));
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                callback.onFail();
            }
        });
    }

    /**
     * Serializes the whole list into one JSON string sent as a single value. callback is called
     * directly, so it must be non-null.
     */
    public static void putQualariaKeysToCloud(List<QualariaKey> qualariaKeys, String uuid, final PutQualariaKeysToCloudCallback callback) {
        requestBackUpDevicePrivateData(uuid, QUALARIA_KEYS, ModelFactory.parseQualariaKeysToJSONString(qualariaKeys), new RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                callback.onSuccess();
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                callback.onFail();
            }
        });
    }

    /**
     * 设备详情：{managerFlag (0 管理员, 1 非管理员), relAccounts: [{uid, auid}]}
     */
    public static void requestGetDetail(String uuid, RequestCallBack callBack) {
        send(deviceRequest("getDetail", uuid), callBack);
    }

    /**
     * 设备状态：{"Capability": {"value": hex}, ...}
     */
    public static void requestGetDeviceStatusFromServer(String uuid, RequestCallBack callBack) {
        send(deviceRequest("getStatus", uuid), callBack);
    }

    /**
     * attribute 为 "Log" 时添加一条日志，否则设置该状态；time 为秒
     */
    public static void requestSetDeviceStatusToServer(String uuid, String attribute, String value, String time, RequestCallBack callBack) {
        // All three params are strings, so callers convert numbers to text first.
        TransitoryRequest request = deviceRequest("setStatus", uuid);
        request.putParam("attribute", attribute);
        request.putParam("value", value);
        request.putParam("time", time);
        send(request, callBack);
    }

    /**
     * from 到 to（秒）之间的日志，从新到旧，跳过 offset 条后最多 count 条：JSONArray [{uuid, value, when}]
     */
    public static void requestOperationLog(String uuid, long from, long to, int offset, int count, RequestCallBack callBack) {
        // For paging, offset 20 with count 20 asks for the 21st to 40th newest entries.
        TransitoryRequest request = deviceRequest("operationLog", uuid);
        request.putParam("from", from);
        request.putParam("to", to);
        request.putParam("offset", offset);
        request.putParam("count", count);
        send(request, callBack);
    }

    public static void requestRenameDevice(String uuid, String model, String name, RequestCallBack callBack) {
        TransitoryRequest request = deviceRequest("rename", uuid);
        request.putParam("model", model);
        request.putParam("name", name);
        send(request, callBack);
    }

    public static void requestUnBindDevice(String uuid, RequestCallBack callBack) {
        send(deviceRequest("unbind", uuid), callBack);
    }

    /**
     * 清空设备的私有数据、状态和日志；extra 不使用（界面传 null）
     */
    public static void requestClearData(String uuid, String model, String mac, String extra, RequestCallBack callBack) {
        TransitoryRequest request = deviceRequest("clearData", uuid);
        request.putParam("model", model);
        request.putParam("mac", mac);
        send(request, callBack);
    }

    /**
     * 分享二维码的 key：{"qrKey": ...}
     */
    public static void requestUserSaveQR(String uuid, RequestCallBack callBack) {
        send(deviceRequest("saveQR", uuid), callBack);
    }

    /**
     * 管理员解除分享账号 auid 的绑定
     */
    public static void requestUnbindByManager(String uuid, String auid, RequestCallBack callBack) {
        // auid identifies the shared account, as listed under relAccounts in the getDetail answer.
        TransitoryRequest request = deviceRequest("unbindByManager", uuid);
        request.putParam("auid", auid);
        send(request, callBack);
    }

    /**
     * Common start for device calls: the method name plus the "uuid" param that every
     * device-scoped request carries.
     */
    private static TransitoryRequest deviceRequest(String method, String uuid) {
        TransitoryRequest request = new TransitoryRequest(method);
        request.putParam("uuid", uuid);
        return request;
    }

    /**
     * Every public request method ends up here, so the null checks on the callback live only here.
     */
    private static void send(TransitoryRequest request, final RequestCallBack callBack) {
        TransitoryClient.request(request, new TransitoryClient.IListener() {
            @Override
            public void onSuccess(TransitoryRequest request, Object data) {
                // A null callBack makes the call fire-and-forget, and the response is dropped.
                if (callBack != null) {
                    callBack.onSuccess(data);
                }
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                if (callBack != null) {
                    callBack.onFailed(request, error);
                }
            }
        });
    }
}
