/*
 * Shows the app's popups one at a time through a single shared instance. Every public show method
 * goes through show, which dismisses any popup still open, inflates the layout, centres it over
 * the activity's decor view and dims the activity with darkenBackground(0.5f). Its default dismiss
 * listener undoes the dimming with darkenBackground(1f). The instance keeps only the latest
 * PopupWindow and, for the password dialog, its ViewFlipper. So setSuccessText, setFailText and
 * setViewPagerToTargetItem act on the password popup shown last, and
 * showBluetoothDeviceModifyPasswordPopupwindow must have run before them.
 */
package com.zentevel.smartcloudlock.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zentevel.smartcloudlock.R;
import com.zentevel.smartcloudlock.Utils.QualariaUtils;

/**
 * 弹窗：同一时间只显示一个，显示时背景变暗，关闭后恢复
 */
public class PopupWindowFactory {

    /**
     * Created lazily by getInstance; the synchronized getter stops two threads from each creating
     * an instance.
     */
    private static PopupWindowFactory instance;
    /**
     * The popup shown most recently; it is replaced on each show and is null until the first one.
     */
    private PopupWindow popupWindow;
    // 修改密码弹窗的三页：0 输入密码，1 成功，2 失败
    private ViewFlipper passwordPages;

    public static synchronized PopupWindowFactory getInstance() {
        if (instance == null) {
            instance = new PopupWindowFactory();
        }
        return instance;
    }

    /**
     * The lock-name and key-name dialogs share one layout and differ only in the title passed to
     * showModifyNamePopupwindow.
     */
    public void showBluetoothDeviceModifyLockNamePopupwindow(Activity activity, String name, TextWatcher textWatcher, View.OnClickListener confirmListener) {
        showModifyNamePopupwindow(activity, "修改锁名称", name, textWatcher, confirmListener);
    }

    public void showBluetoothDeviceModifyKeyNamePopupwindow(Activity activity, String name, TextWatcher textWatcher, View.OnClickListener confirmListener) {
        showModifyNamePopupwindow(activity, "修改钥匙名称", name, textWatcher, confirmListener);
    }

    private void showModifyNamePopupwindow(Activity activity, String title, String name, TextWatcher textWatcher, View.OnClickListener confirmListener) {
        View view = show(activity, R.layout.popup_modify_name);
        ((TextView) view.findViewById(R.id.popup_title)).setText(title);
        EditText editText = view.findViewById(R.id.popup_editText);
        // The current name is set before the watcher is attached, so the watcher sees only the
        // user's later edits and not this prefill.
        editText.setText(name);
        editText.addTextChangedListener(textWatcher);
        view.findViewById(R.id.popup_confirm).setOnClickListener(confirmListener);
    }

    public void showBluetoothDeviceModifyPasswordPopupwindow(Activity activity, TextWatcher textWatcher, View.OnClickListener confirmListener) {
        View view = show(activity, R.layout.popup_modify_password);
        // The flipper is kept so the result calls can switch pages after the lock replies.
        passwordPages = view.findViewById(R.id.popup_pages);
        ((EditText) view.findViewById(R.id.popup_editText)).addTextChangedListener(textWatcher);
        view.findViewById(R.id.popup_confirm).setOnClickListener(confirmListener);
        // The success and fail pages share this listener, which only closes the popup.
        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        };
        view.findViewById(R.id.popup_successConfirm).setOnClickListener(dismissListener);
        view.findViewById(R.id.popup_failConfirm).setOnClickListener(dismissListener);
    }

    /**
     * Requires a password popup to have been shown first, because passwordPages stays null until
     * then.
     */
    public void setSuccessText(String text) {
        ((TextView) passwordPages.findViewById(R.id.popup_successText)).setText(text);
    }

    public void setFailText(String text) {
        ((TextView) passwordPages.findViewById(R.id.popup_failText)).setText(text);
    }

    public void setViewPagerToTargetItem(Activity activity, int item) {
        // item is a child index of the flipper, so it must be one of the pages of
        // popup_modify_password.
        passwordPages.setDisplayedChild(item);
    }

    public void showBluetoothDeviceModifyPropertyPopupwindow(Activity activity, boolean isManager, CompoundButton.OnCheckedChangeListener checkedChangeListener, View.OnClickListener confirmListener) {
        View view = show(activity, R.layout.popup_modify_property);
        CheckBox checkBox = view.findViewById(R.id.popup_checkBox);
        checkBox.setChecked(isManager);
        // The listener is attached after setChecked, so presetting isManager does not fire it.
        checkBox.setOnCheckedChangeListener(checkedChangeListener);
        view.findViewById(R.id.popup_confirm).setOnClickListener(confirmListener);
    }

    public void showWarningPopupWindow(Activity activity, String title, String body, View.OnClickListener confirmListener) {
        View view = showWarning(activity, title, body);
        // Confirm runs only the caller's listener and leaves the popup open, so closing it is up
        // to the caller; cancel just dismisses.
        view.findViewById(R.id.popup_confirm).setOnClickListener(confirmListener);
        view.findViewById(R.id.popup_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
    }

    public void showOneButtonWarningPopupwindow(Activity activity, String title, String body, final View.OnClickListener confirmListener) {
        View view = showWarning(activity, title, body);
        // With cancel hidden, the wrapped confirm below is the only way out apart from tapping
        // outside or pressing back.
        view.findViewById(R.id.popup_cancel).setVisibility(View.GONE);
        view.findViewById(R.id.popup_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // confirmListener is called without a null check, so it must not be null; the
                // popup closes after it runs.
                confirmListener.onClick(v);
                dismissPopupWindow();
            }
        });
    }

    private View showWarning(Activity activity, String title, String body) {
        View view = show(activity, R.layout.popup_warning);
        ((TextView) view.findViewById(R.id.popup_title)).setText(title);
        ((TextView) view.findViewById(R.id.popup_body)).setText(body);
        return view;
    }

    public void showTempPasswordPopupWindow(Activity activity, String password, View.OnClickListener copyListener, PopupWindow.OnDismissListener dismissListener) {
        View view = show(activity, R.layout.popup_temp_password);
        ((TextView) view.findViewById(R.id.popup_password)).setText(password);
        view.findViewById(R.id.popup_copy).setOnClickListener(copyListener);
        // 由调用者恢复背景
        popupWindow.setOnDismissListener(dismissListener);
    }

    public void dismissPopupWindow() {
        // Does nothing when no popup exists or it is already closed; dismissing fires the popup's
        // dismiss listener.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 关闭当前弹窗，在界面中央显示新的弹窗并使背景变暗
     */
    private View show(final Activity activity, int layoutId) {
        // Closing the old popup first runs its dismiss listener, which undims the activity before
        // the new popup dims it again, and keeps only one popup on screen.
        dismissPopupWindow();
        // Inflated with a null parent, so the root's layout params are dropped and the popup's
        // WRAP_CONTENT sizes decide its size.
        View view = LayoutInflater.from(activity).inflate(layoutId, null);
        // The last argument makes the popup focusable, so its edit texts receive input and the
        // back key closes it.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A non-null background together with outside-touchable lets a tap outside the popup close
        // it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The captured activity ties the undimming to the activity the popup was shown on.
                QualariaUtils.darkenBackground(1f, activity);
            }
        });
        // Drawn at the centre of the activity's window with no offset, and only then is the
        // background dimmed.
        popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        QualariaUtils.darkenBackground(0.5f, activity);
        return view;
    }
}
