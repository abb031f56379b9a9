// 代替阿里云 Alink SDK 的请求发送器：请求交给内存中的云端（CloudServer），答复投递到主线程
package com.aliyun.alink.sdk.net.anet.api.transitorynet;

import android.os.Handler;
import android.os.Looper;

import com.aliyun.alink.cloud.CloudServer;
import com.aliyun.alink.sdk.net.anet.api.AError;

/**
 * Requests are answered at once on the calling thread with no network; only the callback is posted
 * to the main thread.
 */
public class TransitoryClient {

    public interface IListener {
        void onSuccess(TransitoryRequest request, Object data);

        void onFailed(TransitoryRequest request, AError error);
    }

    public static void request(final TransitoryRequest request, final IListener listener) {
        final Object data = CloudServer.serve(request);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (data instanceof AError) {
                    listener.onFailed(request, (AError) data);
                } else {
                    listener.onSuccess(request, data);
                }
            }
        });
    }
}
