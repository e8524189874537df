/*
 * Hosts two update pages, online and local, in a ViewPager tied to a TabLayout. initView builds
 * them through initMyTabAdapter and initTabLayout, and runs again when permission request 3 is
 * granted. Back presses go by the visible page: on the local page the registered listener decides,
 * and on the online page the fragment's pauseDownload decides. An OTA file chosen through
 * onChoseOtaFile opens UpgradeActivity for a result. onActivityResult then clears download records
 * on failure, offers a safe-mode reboot dialog on timeout, or closes this screen after the beta
 * flow.
 */
package com.android.fiioupdate.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.fiioupdate.Conts;
import com.android.fiioupdate.R;
import com.android.fiioupdate.adapter.MyTabAdapter;
import com.android.fiioupdate.fragment.LocalFragment;
import com.android.fiioupdate.fragment.OnLineFragment;
import com.android.fiioupdate.online.room.dao.DownLoadInfoDao;
import com.android.fiioupdate.online.room.db.UpdateDB;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class OtaUpdateActivity extends AppCompatActivity {
    private static final String TAG = "OtaUpdateActivity" ;

    private ViewPager vp_content;
    private OnLineFragment lineFragment;
    private LocalFragment localFragment;
    /**
     * Filled by the first initView call. A later call, after a permission grant, keeps the two
     * fragments already attached to the pager.
     */
    private List<Fragment> lists = new ArrayList<>();
    private String[] titles;
    private MyTabAdapter myTabAdapter;
    /**
     * Index of the visible page: 0 is online and 1 is local, following the order in which initView
     * adds them to lists. It is kept across initView calls so a rebuilt pager reopens the same
     * page.
     */
    int selectPos = 0;
    private TabLayout tl_upgrade;
    private FrameLayout frame_fragment;
    private ImageView iv_menu;

    private Dialog mDialog;
    private TextView tv_dialog_content;

    /**
     * Built once in onCreate. sendHomeIntent starts a copy of it, not the stored instance.
     */
    private Intent mHomeIntent; // for sendHomeIntent
    private static final int FLAG_CANCEL = 8;
    private static final int FLAG_CONFIRM = 9;

    private onLocalKeyDownListener listener;
    TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            selectPos = tab.getPosition();
            vp_content.setCurrentItem(selectPos);
        }
        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }
        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate !!!");
        // Clears every notification this app has posted each time the activity is created.
        cancelUpdateNotification();
        if (lineFragment != null && vp_content != null) {
            if (0 == vp_content.getCurrentItem()) {
                Log.i(TAG, "for debug.");
            }
        }
        // requestFeature must come before setContentView, or the framework throws an
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // On API 21 and up, the layout extends under a transparent status bar instead of a
        // translucent one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        // initView looks up views from activity_main, so it must run after this line.
        setContentView(R.layout.activity_main);
        initView();
        mHomeIntent =  new Intent(Intent.ACTION_MAIN, null);
        mHomeIntent.addCategory(Intent.CATEGORY_HOME);
        mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults, as when the request is cancelled, counts as a denial and
            // closes the activity. Only a grant of the first permission rebuilds the pager.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initView();
                }else{
                    Log.d(TAG, "finish() !!!");
                    finish();
                }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    private void initView() {
        titles = new String[]{
                getString(R.string.online_update),
                getString(R.string.local_update)
        };
        // 添加两个 Fragment
        if (lists.isEmpty()) {
            localFragment = new LocalFragment();
            lineFragment = new OnLineFragment();
            lists.add(lineFragment);
            lists.add(localFragment);
        }
        // Views are looked up again on every call, so a second call after a permission grant
        // rebinds to the current layout.
        vp_content = findViewById(R.id.vp_content);

        initMyTabAdapter();
        initTabLayout();
        frame_fragment = findViewById(R.id.frame_fragment);
        iv_menu = findViewById(R.id.iv_menu);
        // The menu icon shows only for zh_CN, with or without a script. Other Chinese variants hide
        // it.
        if(!Conts.isChinese()) {
            iv_menu.setVisibility(View.GONE);
        } else {
            iv_menu.setVisibility(View.VISIBLE);
        }
    }
    //初始化MyTabAdapter
    private void initMyTabAdapter() {
        // The adapter is created once and holds the same lists instance, so later initView calls
        // reuse it with the same two fragments.
        if(null == myTabAdapter) {
            myTabAdapter = new MyTabAdapter(getSupportFragmentManager(), this, lists);
        }
    }
    //初始化TabLayout
    private void initTabLayout() {
        tl_upgrade = findViewById(R.id.tl_upgrade);
        //设置TabLayout和ViewPager的结合
        vp_content.setAdapter(myTabAdapter);
        // setOffscreenPageLimit(2) keeps up to two pages on each side alive, so switching tabs
        // does not destroy either fragment's views.
        vp_content.setCurrentItem(selectPos);
        vp_content.setOffscreenPageLimit(2);
        //创建TabLayout的底部条目
        tl_upgrade.setupWithViewPager(vp_content);
        for (int i = 0; i < tl_upgrade.getTabCount(); i++) {
            TabLayout.Tab tab = tl_upgrade.getTabAt(i);
            tab.setCustomView(myTabAdapter.getTabView(i));
        }
    }
    //    menu使用
    public void showPopup(View v){
        // The popup offers a beta update entry that opens BetaUpdateActivity. If that activity
        // returns its RESULT_CODE, onActivityResult finishes this activity.
        PopupMenu popupMenu = new PopupMenu(this,v);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.option_menu,popupMenu.getMenu()); //写好的.xml菜单文件

        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if(menuItem.getItemId() == R.id.item_beta_update) {

                    startActivityForResult(new Intent(OtaUpdateActivity.this, BetaUpdateActivity.class), BetaUpdateActivity.REQUEST_CODE);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Request code for the UpgradeActivity launched by onChoseOtaFile.
     */
    private static final int REQUEST_CODE = 153;

    /**
     * Set by the local page's owner. onBack returns true when it handled the back press itself.
     */
    public interface onLocalKeyDownListener {
        boolean onBack();
    }

    public void setonLocalKeyDownListener(onLocalKeyDownListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBackPressed() {
        // On page 1 the listener decides. If it does not consume the press, default back handling
        // runs, and the return keeps the online-page branch from also running.
        if(localFragment != null && vp_content != null) {
            if (1 == vp_content.getCurrentItem()) {
                boolean consumed = listener.onBack();
                if (!consumed) {
                    super.onBackPressed();
                }
                return;
            }
        }
        // On page 0, a true result from pauseDownload closes the activity directly. A false result
        // falls through to default back handling.
        if (lineFragment != null && vp_content != null) {
            if (0 == vp_content.getCurrentItem()) {
                if (lineFragment.pauseDownload()) {
                    finish();
                    return;
                }
            }
        }
            super.onBackPressed();
    }

    private class PagerAdapter extends FragmentPagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return lists.get(position);
        }

        @Override
        public int getCount() {
            return lists.size();
        }
    }

    private void cancelUpdateNotification() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancelAll();
    }

    private void sendHomeIntent() {
        startActivity(new Intent(mHomeIntent));
    }

    /**
     * file is passed unchanged as the OTA_FILE extra. The result comes back to onActivityResult
     * with request code 153.
     */
    public void onChoseOtaFile(String file) {
        Intent intent = new Intent(this, UpgradeActivity.class);
        intent.putExtra(UpgradeActivity.OTA_FILE, file);
        startActivityForResult(intent, REQUEST_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // resultCode is checked before requestCode. A failure or timeout result from any launched
        // activity takes the first two branches. The beta branch needs both its request code and
        // its result code to match.
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "requestCode : " + requestCode + " resultCode : " + resultCode);
        // Example: UpgradeActivity returns RESULT_FAILURE_CODE for request 153. A toast appears,
        // every stored download record is deleted, the online page hides its install button and it
        // shows its delete notice dialog.
        if(UpgradeActivity.RESULT_FAILURE_CODE == resultCode ) {
            Toast.makeText(this, getString(R.string.IFIA_title), Toast.LENGTH_SHORT).show();
            if (lineFragment != null) {
                // Download records are deleted only while the online fragment exists; otherwise
                // only the toast is shown.
                DownLoadInfoDao downLoadInfoDao = UpdateDB.getInstance(this).getDowLoadInfoDao();
                downLoadInfoDao.deleteAll();

               lineFragment.hideInstallButton();
               lineFragment.showNotifyDeleteDialog();
            }
        }else  if(UpgradeActivity.RESULT_OVER_TIME == resultCode) {
            showDialog(this,getString(R.string.notify_over_time));
        } else if(BetaUpdateActivity.REQUEST_CODE == requestCode &&  BetaUpdateActivity.RESULT_CODE == resultCode) {
            this.finish();
        }
    }

    /**
     * Each call creates a new dialog and overwrites mDialog and tv_dialog_content. The content
     * view is set after show, and the buttons are then found inside that view.
     */
    private void showDialog(Context context,String str) {
        mDialog = new Dialog(context, R.style.Dialog_theme);
        mDialog.show();
        mDialog.getWindow().setContentView(R.layout.dialog_custom);
        tv_dialog_content = mDialog.findViewById(R.id.tv_dialog_content);
        Button button_cancel = mDialog.findViewById(R.id.button_cancel);
        Button button_reboot = mDialog.findViewById(R.id.button_dialog);

        tv_dialog_content.setText(str);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
            }
        });
        button_reboot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm button asks PowerManager to reboot into safe mode, then closes the
                // dialog.
                PowerManager pManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
                pManager.rebootSafeMode();
                mDialog.cancel();
            }
        });
    }

    private int time = 10;
    private boolean time_control = false;
}
