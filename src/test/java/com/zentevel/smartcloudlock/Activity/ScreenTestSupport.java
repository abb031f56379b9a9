package com.zentevel.smartcloudlock.Activity;

import android.app.Activity;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.alink.sdk.net.anet.api.AError;
import com.aliyun.alink.sdk.net.anet.api.transitorynet.TransitoryRequest;
import com.zentevel.smartcloudlock.Utils.ALinkRequestManager;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

/**
 * What the screen tests share: a variant of the start's seed, and the cloud's answers read through ALinkRequestManager.
 */
public class ScreenTestSupport {

    public static final String LOCK = "LOCK0001";

    /** Points the next StartRunner.placeSeed() at a copy of stubs/seed.json with each regex replaced by the text after it. */
    public static void seedVariant(String... regexAndReplacement) throws IOException {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/seed.json")), "UTF-8");
        for (int i = 0; i < regexAndReplacement.length; i += 2) {
            seed = seed.replaceAll(regexAndReplacement[i], regexAndReplacement[i + 1]);
        }
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.getBytes("UTF-8"));
        System.setProperty("smartcloudlock.seed", file.getPath());
    }

    /** The screen goes behind another one and comes back: onStop, onRestart, onStart, as the system calls them. */
    public static void leaveAndReturn(Activity screen) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(screen);
        instrumentation.callActivityOnRestart(screen);
        instrumentation.callActivityOnStart(screen);
    }

    /** The cloud's answer to a request: its JSONObject or JSONArray, or the AError. */
    public static <T> T cloud(Consumer<ALinkRequestManager.RequestCallBack> request) {
        final Object[] answer = new Object[1];
        request.accept(new ALinkRequestManager.RequestCallBack() {
            @Override
            public void onSuccess(Object object) {
                answer[0] = object;
            }

            @Override
            public void onFailed(TransitoryRequest request, AError error) {
                answer[0] = error;
            }
        });
        ShadowLooper.idleMainLooper();
        return (T) answer[0];
    }

    public static String privateData(String key) {
        return ScreenTestSupport.<JSONObject>cloud(cb -> ALinkRequestManager.requestRetrieveDevicePrivateData(LOCK, key, cb)).getString("dataString");
    }
}
