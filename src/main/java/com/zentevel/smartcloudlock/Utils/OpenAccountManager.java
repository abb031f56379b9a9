/*
 * Reads the logged-in account user from the Alink login SDK; LauncherActivity logs in when it is
 * null.
 */
package com.zentevel.smartcloudlock.Utils;

import com.alibaba.sdk.android.openaccount.model.User;
import com.aliyun.alink.business.login.AlinkLoginBusiness;

public class OpenAccountManager {

    /**
     * 当前登录的账号用户，未登录为 null
     */
    public static User getAccountUser() {
        return AlinkLoginBusiness.getInstance().getUser();
    }
}
