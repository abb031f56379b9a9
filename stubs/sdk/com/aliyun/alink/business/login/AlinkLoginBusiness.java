// 代替阿里 Alink 登录服务 AlinkLoginBusiness：登录即登入种子账号（CloudServer），结果投递到主线程
package com.aliyun.alink.business.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.openaccount.model.User;
import com.aliyun.alink.cloud.CloudServer;

/**
 * Login and logout ignore the activity and always post onSuccess to the main thread, never
 * onFailure, so no login in this stub can fail.
 */
public class AlinkLoginBusiness {

    private static final AlinkLoginBusiness instance = new AlinkLoginBusiness();

    public static AlinkLoginBusiness getInstance() {
        return instance;
    }

    public void login(Activity activity, IAlinkLoginCallback callback) {
        CloudServer.signIn();
        postSuccess(callback);
    }

    public void logout(Activity activity, IAlinkLoginCallback callback) {
        CloudServer.signOut();
        postSuccess(callback);
    }

    // 当前登录的用户，未登录为 null
    public User getUser() {
        if (CloudServer.getUserId() == null) {
            return null;
        }
        User user = new User();
        user.id = CloudServer.getUserId();
        return user;
    }

    private void postSuccess(final IAlinkLoginCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }
}
