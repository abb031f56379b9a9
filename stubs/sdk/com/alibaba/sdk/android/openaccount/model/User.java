// 代替阿里 OpenAccount SDK 的 User：登录的账号
package com.alibaba.sdk.android.openaccount.model;

public class User {

    public String id;
}
