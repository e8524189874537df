/*
 * Shows a screen where the user can join or leave the beta firmware program. It reads the current
 * state from a system setting in onCreate, and that state picks the texts and the confirm button
 * label. Confirming flips the setting, clears the stored download records and the files in the
 * app's external OTA folder, and sets a result code for the caller. After joining, a dialog offers
 * to open an activity in another package. After leaving, the screen closes at once, and cancel
 * always just closes it.
 */
package com.android.fiioupdate.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.fiioupdate.R;
import com.android.fiioupdate.online.room.dao.DownLoadInfoDao;
import com.android.fiioupdate.online.room.db.UpdateDB;

import java.io.File;

public class BetaUpdateActivity extends AppCompatActivity implements View.OnClickListener {
    public static final int REQUEST_CODE = 4096;
    /**
     * Passed to setResult on confirm in either direction. Its value differs from RESULT_OK (-1)
     * and RESULT_CANCELED (0), so a caller can tell it apart.
     */
    public static final int RESULT_CODE = 4097;
    /**
     * Key in Settings.System where 1 means enrolled; any other value, or no value at all, means
     * not enrolled.
     */
    private static final String SETTINGS_BETA_ENABLE = "settings.beta.enable";
    private static final String STRING_EXIT = "您已成功加入晨音内测固件体验计划，如有新的固件我们将会自动推送给您。\n如您遇到任何问题，欢迎在晨音固件专属内测群与我们反馈，也可微信查找公众号晨音联系我们客服或发送邮件至support@mail.example进行处理。\n\n若您需要退出晨音内测固件体验计划，可点击下方退出按钮。\n";
    private static final String STRING_EXIT_NOTIFY = "请注意：\n若您退出晨音内测固件体验计划后，您将无法获得最新内测固件推送，但可正常收到后续的正式版本推送。如您需回到上一个正式版本，请与我们联系处理。\n";
    private static final String STRING_JOIN = "亲爱的晨音用户，欢迎加入晨音内测固件体验计划，与我们一起打造更优秀的产品固件。\n\n加入晨音内测固件体验计划后，您将获得以下权益：\n1、 解锁内测固件在线更新，提前体验最新功能；\n2、 加入晨音固件专属内测群，结识更多喜爱音乐的朋友；\n3、 专属客服答疑，并有机会与工程师、产品经理直接沟通交流；\n4、 了解最新产品动态\n5、 不定期的内测福利放送\n\n";
    private static final String STRING_JOIN_CONFIRM = "恭喜您成功加入晨音内测固件体验计划。\n欢迎加入晨音固件专属内测QQ群：100000000。\n如有任何问题，也可微信查找公众号晨音联系我们客服或发送邮件至support@mail.example进行处理。\n";
    private static final String STRING_JOIN_NOTIFY = "请注意：\n由于内测固件并非正式发布版本，因此可能会存在一些不稳定的情况，当您遇到问题时，可向我们反馈，我们会第一时间跟进处理。\n";
    private static final String TAG = BetaUpdateActivity.class.getSimpleName();
    /**
     * Captured once in onCreate; onClick uses this snapshot, so it reflects the state when the
     * screen was created.
     */
    private boolean isBeta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // LIGHT_STATUS_BAR asks for dark status icons over the transparent bar, and the navigation
        // bar stays hidden in sticky immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setNavigationBarColor(Color.BLACK);
        window.setStatusBarColor(Color.TRANSPARENT);
        setContentView(R.layout.activity_beta_update);
        // Defaults to 0, so a device where the setting was never written counts as not enrolled.
        this.isBeta = Settings.System.getInt(getContentResolver(), SETTINGS_BETA_ENABLE, 0) == 1;
        Log.i(TAG, "onCreate: isBeta ? " + this.isBeta);
        initViews();
    }

    private void initViews() {
        TextView tv_title = findViewById(R.id.tv_beta_title);
        TextView tv_info = findViewById(R.id.tv_beta_info);
        TextView tv_beta_notify = findViewById(R.id.tv_beta_notify);
        Button btn_cancel = findViewById(R.id.btn_cancel);
        Button btn_confirm = findViewById(R.id.btn_confirm);
        btn_cancel.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
        tv_title.setText("内测固件体验计划");
        // Enrolled users see the exit texts and the exit label; everyone else sees the join texts.
        tv_info.setText(this.isBeta ? STRING_EXIT : STRING_JOIN);
        tv_beta_notify.setText(this.isBeta ? STRING_EXIT_NOTIFY : STRING_JOIN_NOTIFY);
        btn_confirm.setText(this.isBeta ? "退出" : "加入");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                return;
            case R.id.btn_confirm:
                // Writes the inverse of the snapshot, e.g. isBeta true writes 0. Writing
                // Settings.System requires the write-settings permission.
                Settings.System.putInt(getContentResolver(), SETTINGS_BETA_ENABLE, !this.isBeta ? 1 : 0);
                // Every toggle, in either direction, wipes all stored download records and then
                // the files directly under the OTA folder.
                DownLoadInfoDao downLoadInfoDao = UpdateDB.getInstance(this).getDowLoadInfoDao();
                downLoadInfoDao.deleteAll();
                File otaDir = getExternalFilesDir("OTA");
                // getExternalFilesDir can return null when external storage is unavailable, so the
                // null check comes before listing.
                if (otaDir != null && otaDir.isDirectory()) {
                    for (File otaFile : otaDir.listFiles()) {
                        otaFile.delete();
                    }
                }
                // Set on both join and leave so the caller can tell that the beta state changed and
                // refresh.
                setResult(RESULT_CODE);
                // isBeta still holds the old state here, so this branch means the user has just
                // joined.
                if (!this.isBeta) {
                    View view = View.inflate(this, R.layout.dialog_internal_fw_plane, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setView(view);
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            // Targets a fixed activity in another package by explicit component
                            // name.
                            ComponentName componentName = new ComponentName("com.android.aboutfiio", "com.android.aboutfiio.activity.MainActivity");
                            intent.setComponent(componentName);
                            BetaUpdateActivity.this.startActivity(intent);
                            // Finishing after the launch keeps this screen off the back stack.
                            BetaUpdateActivity.this.finish();
                        }
                    }).show();
                    return;
                } else {
                    // Leaving closes the screen without a confirmation dialog.
                    finish();
                    return;
                }
            default:
                return;
        }
    }
}
