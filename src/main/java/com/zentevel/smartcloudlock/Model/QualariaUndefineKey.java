package com.zentevel.smartcloudlock.Model;

/**
 * 未定义类型的钥匙，不设置钥匙类型
 */
public class QualariaUndefineKey extends QualariaKey {
}
