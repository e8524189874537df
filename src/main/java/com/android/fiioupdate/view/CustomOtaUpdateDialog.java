/*
 * Shows an update prompt as a system overlay window that can appear over the lock screen. It fills
 * in a version and a description and wires three actions to a callback supplied by the caller.
 * Each action calls its callback first and then cancels the dialog. Touching outside the dialog or
 * pressing back cancels it without any callback. isShowing reports on the dialog from the latest
 * showDialog call.
 */
package com.android.fiioupdate.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.fiioupdate.R;

public class CustomOtaUpdateDialog {

    private Context mContext;
    /**
     * Replaced on every showDialog call; isShowing reads the newest one.
     */
    private  Dialog dialog;

    public interface OnCustomOtaUpdateDialogCallback {
        void onNeverReminders();

        void onIgnore();
        // 确定回调
        void onSure(String path);
    }

    public CustomOtaUpdateDialog(Context context) {
        this.mContext = context;
    }

    public  boolean isShowing(){
        return dialog != null && dialog.isShowing();
    }
    public  void showDialog(String ver, String content, String zipPath, final OnCustomOtaUpdateDialogCallback callback) {

        // Without a context nothing is built or shown, and the callback is never called.
        if (mContext == null) {
            return;
        }

        dialog = new AlertDialog.Builder(mContext).create();
        if (Build.VERSION.SDK_INT >= 26) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);//在8.0版本用这个有效
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        // Lets the prompt appear above the keyguard.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // The dialog is shown before its content view is set, and the findViewById lookups below
        // work only after setContentView has placed the layout.
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setContentView(R.layout.dialog_check_ota_new_version);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        // These ids must exist in dialog_check_ota_new_version, or findViewById returns null and
        // setText throws.
        TextView tv_new_ver = dialog.findViewById(R.id.tv_find_new_ver_num);
        tv_new_ver.setText(ver);
        TextView tv_content = dialog.findViewById(R.id.tv_content);
        tv_content.setText(content);

        TextView tv_never_reminders = dialog.findViewById(R.id.tv_never_reminders);
        tv_never_reminders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onNeverReminders();
                }
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        Button btn_ignore = dialog.findViewById(R.id.btn_ignore);
        btn_ignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onIgnore();
                }
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        Button btn_update_now = dialog.findViewById(R.id.btn_update_now);
        // zipPath is handed back unchanged through onSure, and the callback runs before the dialog
        // is cancelled.
        btn_update_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onSure(zipPath);
                }
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
    }
}
