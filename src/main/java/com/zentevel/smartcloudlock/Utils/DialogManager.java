/*
 * Keeps one app-wide ProgressDialog. Showing a new one first dismisses any visible one, and
 * dismissal is posted to the main thread.
 */
package com.zentevel.smartcloudlock.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * 加载中对话框，同一时间只有一个
 */
public class DialogManager {

    /**
     * Created lazily in getInstance under the class lock.
     */
    private static DialogManager instance;
    private ProgressDialog loadingDialog;

    public static synchronized DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    /**
     * Must run on the main thread because it creates and shows a dialog; the new dialog belongs to
     * the given activity.
     */
    public void showLoadingDialog(Activity activity, String message, boolean cancelable, boolean cancelOnTouchOutside) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new ProgressDialog(activity);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        loadingDialog.show();
    }

    /**
     * 也会从定时器线程调用，所以交给主线程关闭
     */
    public void dismissLoadingDialog() {
        // Captures the current dialog now, so a dialog shown after this call but before the post
        // runs is not the one dismissed.
        final ProgressDialog dialog = loadingDialog;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }
}
