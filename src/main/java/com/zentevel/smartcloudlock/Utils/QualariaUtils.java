/*
 * Helpers shared by screens: timestamp conversion in seconds using the device's local time zone,
 * hex conversion delegated to HexUtil, and window changes for a transparent status bar and a
 * dimmed background.
 */
package com.zentevel.smartcloudlock.Utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.qualaria.ynblelib.clj.utils.HexUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class QualariaUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 时间戳（秒）转为 yyyy-MM-dd HH:mm:ss
     */
    public static String stringToDate(String seconds) {
        // Seconds are multiplied by 1000 because Date takes milliseconds; for example, "60"
        // becomes one minute past the epoch in local time. A non-numeric string throws
        // NumberFormatException.
        return new SimpleDateFormat(DATE_PATTERN).format(new Date(Long.parseLong(seconds) * 1000));
    }

    /**
     * yyyy-MM-dd HH:mm:ss 转为时间戳（秒）
     */
    public static long dateToStamp(String date) throws ParseException {
        // Integer division drops the milliseconds, which this pattern never carries anyway.
        return new SimpleDateFormat(DATE_PATTERN).parse(date).getTime() / 1000;
    }

    public static byte[] hexStringToBytes(String hexString) {
        return HexUtil.hexStringToBytes(hexString);
    }

    public static String bytesToHexString(byte[] bytes) {
        return HexUtil.bytesToHexString(bytes);
    }

    /**
     * 一个月前的当前时间（秒）
     */
    public static long getLastMonthCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        // Calendar clamps the day, so one month back from March 31 gives the last day of February.
        calendar.add(Calendar.MONTH, -1);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * 当前时间（秒）
     */
    public static long getCurrentTimeCutOffSecond() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 状态栏透明，内容延伸到状态栏下
     */
    public static void setTransparentStatusBar(Activity activity) {
        Window window = activity.getWindow();
        // Clears the translucent flag and lets the window draw the bar background, so the
        // transparent color set below takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * 改变背景透明度，弹窗时变暗，1.0f 恢复
     */
    public static void darkenBackground(float bgcolor, Activity activity) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // alpha runs from 0 to 1 for the whole window; for example, 0.5f makes it half
        // transparent.
        lp.alpha = bgcolor;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
    }
}
