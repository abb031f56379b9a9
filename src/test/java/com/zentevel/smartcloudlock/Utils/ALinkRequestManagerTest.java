/*
 * Tests ALinkRequestManager's cloud requests under Robolectric. Before each test, CloudServer is
 * reset and the test signs in through AlinkLoginBusiness. Each test then sends requests and drains
 * the main looper before it asserts, because answers are posted there rather than delivered
 * inline. The Answer recorder stores what comes back, and reading it through object() or array()
 * is what runs the queued callbacks. The tests cover key upload and readback, private data, device
 * status, time-ranged paged logs, how rename, unbind and clear show in later reads, and failures
 * for an unknown device or after sign-out.
 */
package com.zentevel.smartcloudlock.Utils;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.business.login.AlinkLoginBusiness;
import com.aliyun.alink.business.login.IAlinkLoginCallback;
import com.aliyun.alink.cloud.CloudServer;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.zentevel.smartcloudlock.Model.QualariaBluetoothKey;
import com.zentevel.smartcloudlock.Model.QualariaFingerprintKey;
import com.zentevel.smartcloudlock.Model.QualariaKey;
import com.zentevel.smartcloudlock.Model.QualariaPasswordKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ALinkRequestManagerTest {

    /**
     * Device id every test uses; signIn never creates it, so the tests depend on it existing once
     * CloudServer is reset, and the device-list test expects it as the first entry.
     */
    private static final String LOCK = "LOCK0001";

    // 记下一次答复
    private static class Answer implements ALinkRequestManager.RequestCallBack {
        Object result;
        AError error;

        @Override
        public void onSuccess(Object object) {
            result = object;
        }

        @Override
        public void onFailed(TransitoryRequest request, AError error) {
            this.error = error;
        }

        /**
         * Idles the main looper before casting, so any callback queued since the request has run;
         * if only onFailed fired, result is still null and this returns null, as
         * unknownDeviceFails expects.
         */
        JSONObject object() {
            ShadowLooper.idleMainLooper();
            return (JSONObject) result;
        }

        JSONArray array() {
            ShadowLooper.idleMainLooper();
            return (JSONArray) result;
        }
    }

    /**
     * One-element array so the anonymous callback can write to it; it becomes true only when login
     * succeeds and an account user exists at that moment.
     */
    private final boolean[] signedIn = new boolean[1];

    private final IAlinkLoginCallback loginCallback = new IAlinkLoginCallback() {
        @Override
        public void onSuccess() {
            signedIn[0] = OpenAccountManager.getAccountUser() != null;
        }

        @Override
        public void onFailure(int code, String msg) {
        }
    };

    @Before
    public void signIn() {
        CloudServer.reset();
        AlinkLoginBusiness.getInstance().login(null, loginCallback);
        // Login answers through the main looper, so without this idle signedIn and the account
        // user would not be set when a test body starts.
        ShadowLooper.idleMainLooper();
    }

    private String privateData(String key) {
        Answer answer = new Answer();
        ALinkRequestManager.requestRetrieveDevicePrivateData(LOCK, key, answer);
        return answer.object().getString("dataString");
    }

    @Test
    public void keysAndPrivateData() {
        QualariaKey fingerprint = new QualariaFingerprintKey();
        fingerprint.setKeyIndex(1);
        fingerprint.setKeyName("指纹");
        QualariaKey password = new QualariaPasswordKey();
        password.setKeyIndex(2);
        password.setKeyProperty(1);
        password.setKeyName("密码");
        final boolean[] put = new boolean[1];
        ALinkRequestManager.putQualariaKeysToCloud(Arrays.asList(fingerprint, password), LOCK, new ALinkRequestManager.PutQualariaKeysToCloudCallback() {
            public void onSuccess() { put[0] = true; }
            public void onFail() { }
        });
        // Still false here, which shows the put callback is posted to the main looper and only
        // fires at the idle on the next line.
        assertFalse(put[0]);
        ShadowLooper.idleMainLooper();
        assertTrue(put[0]);

        final List<QualariaKey> keys = new ArrayList<>();
        ALinkRequestManager.getQualariaKeysFromCloud(LOCK, new ALinkRequestManager.GetQualariaKeysFromCloudCallback() {
            public void onSuccess(List<QualariaKey> qualariaKeys) { keys.addAll(qualariaKeys); }
            public void onFail() { }
        });
        ShadowLooper.idleMainLooper();
        // Keys come back in upload order with their subclass and property restored, so the
        // fingerprint is first and the password keeps property 1.
        assertEquals(2, keys.size());
        assertTrue(keys.get(0) instanceof QualariaFingerprintKey);
        assertEquals("指纹", keys.get(0).getKeyName());
        assertTrue(keys.get(1) instanceof QualariaPasswordKey);
        assertEquals(1, keys.get(1).getKeyProperty());

        assertEquals("", privateData("NeverSaved"));
        // A null callback still lets the write take effect, because the read on the next line
        // returns "abc".
        ALinkRequestManager.requestBackUpDevicePrivateData(LOCK, "NeverSaved", "abc", null);
        assertEquals("abc", privateData("NeverSaved"));
        // The key named by the signed-in user's id already holds a value after the reset, with no
        // write in this test.
        assertEquals("00112233445566778899aabbccddeeff", privateData(OpenAccountManager.getAccountUser().id));
    }

    @Test
    public void statusSetThenRead() {
        ALinkRequestManager.requestSetDeviceStatusToServer(LOCK, "Capability", "ff000000", "1000", null);
        Answer answer = new Answer();
        ALinkRequestManager.requestGetDeviceStatusFromServer(LOCK, answer);
        assertEquals("ff000000", answer.object().getJSONObject("Capability").getString("value"));
    }

    @Test
    public void logsByTimeNewestFirstPaged() {
        for (int time = 1000; time <= 4000; time += 1000) {
            // Stores four Log entries at times 1000 to 4000. The range 1500 to 4000 excludes 1000,
            // which leaves 4000, 3000 and 2000 newest first. Offset 0 with size 2 gives 4000 and
            // 3000, and offset 2 gives only 2000.
            ALinkRequestManager.requestSetDeviceStatusToServer(LOCK, "Log", "2,0,1,1,A," + time, "" + time, null);
        }
        Answer first = new Answer();
        ALinkRequestManager.requestOperationLog(LOCK, 1500, 4000, 0, 2, first);
        Answer next = new Answer();
        ALinkRequestManager.requestOperationLog(LOCK, 1500, 4000, 2, 2, next);
        assertEquals(4000, first.array().getJSONObject(0).getLongValue("when"));
        assertEquals(3000, first.array().getJSONObject(1).getLongValue("when"));
        assertEquals(1, next.array().size());
        assertEquals("2,0,1,1,A,2000", next.array().getJSONObject(0).getString("value"));
    }

    @Test
    public void deviceChangesSeenInLaterReads() {
        ALinkRequestManager.requestRenameDevice(LOCK, "QUALARIA_LOCK_BLE_V1", "前门", null);
        ALinkRequestManager.requestUnbindByManager(LOCK, "A2002", null);
        ALinkRequestManager.requestClearData(LOCK, "QUALARIA_LOCK_BLE_V1", "C8:FD:19:00:00:01", null, null);
        Answer list = new Answer();
        ALinkRequestManager.requestUserDeviceList(list);
        Answer detail = new Answer();
        ALinkRequestManager.requestGetDetail(LOCK, detail);
        Answer logs = new Answer();
        ALinkRequestManager.requestOperationLog(LOCK, 0, Long.MAX_VALUE, 0, 20, logs);
        Answer status = new Answer();
        ALinkRequestManager.requestGetDeviceStatusFromServer(LOCK, status);
        // Nothing is read until all five requests are queued, so the idle in this first array()
        // answers them all after rename, unbind-by-manager and clear have applied: the list shows
        // the new name, relAccounts is empty, logs are empty, the status read fails, and the
        // stored keys read as "".
        assertEquals("前门", list.array().getJSONObject(0).getString("nickName"));
        assertTrue(detail.object().getJSONArray("relAccounts").isEmpty());
        assertTrue(logs.array().isEmpty());
        assertNotNull(status.error);
        assertEquals("", privateData("QualariaKeys"));

        // A full unbind goes further: the device leaves the user's list and its detail request
        // fails.
        ALinkRequestManager.requestUnBindDevice(LOCK, null);
        list = new Answer();
        ALinkRequestManager.requestUserDeviceList(list);
        detail = new Answer();
        ALinkRequestManager.requestGetDetail(LOCK, detail);
        assertTrue(list.array().isEmpty());
        assertNotNull(detail.error);
    }

    @Test
    public void unknownDeviceFails() {
        Answer answer = new Answer();
        ALinkRequestManager.requestGetDetail("NOSUCHLOCK", answer);
        // object() is called first so its idle delivers the failure before error is checked.
        assertNull(answer.object());
        assertNotNull(answer.error);
    }

    @Test
    public void signInAndOut() {
        assertTrue(signedIn[0]);
        assertEquals("1001", OpenAccountManager.getAccountUser().id);
        // After logout the account user is null, and a later request for a known device fails
        // instead of answering.
        AlinkLoginBusiness.getInstance().logout(null, loginCallback);
        ShadowLooper.idleMainLooper();
        assertNull(OpenAccountManager.getAccountUser());
        Answer answer = new Answer();
        ALinkRequestManager.requestGetDetail(LOCK, answer);
        assertNull(answer.object());
        assertNotNull(answer.error);
    }
}
