/*
 * Shows a browsable list of local files for choosing an update package and hands the chosen file
 * to the hosting activity. A presenter loads directory contents and reports back through the
 * load-listener callbacks. onLoadLoaded swaps in the new list on the UI thread, and the inner
 * adapter renders it. Tapping a directory asks the presenter to load it, while tapping a file runs
 * battery and storage checks before calling the activity. Back presses from the on-screen button
 * and from the activity's key listener both go through back().
 */
package com.android.fiioupdate.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.fiioupdate.R;
import com.android.fiioupdate.activity.OtaUpdateActivity;
import com.android.fiioupdate.enitity.FileItem;
import com.android.fiioupdate.listener.OtaLoadListener;
import com.android.fiioupdate.presenter.OtaLocalPresenter;
import com.android.fiioupdate.util.GlobalHandlerFunctions;

import java.util.List;

public class LocalFragment extends Fragment implements OtaLoadListener, View.OnClickListener {
    private static final String TAG = "FiiOUpdate:LocalFragment";

    /**
     * Created lazily in initData and reused on later view creations.
     */
    private OtaLocalPresenter mPresenter;
    /**
     * Replaced by reference on each load, never copied. It stays null until the first result,
     * which the adapter treats as an empty list.
     */
    private List<FileItem> mList;
    private ImageButton ib_back;
    private TextView tv_currrent_path;
    private RecyclerView rv_choose_list;
    private Dialog dialog;
    private OtaLocalAdapter mAdapter;
    private String mChosenFilePath;

    private static final int FLAG_CANCEL = 8;
    private static final int FLAG_CONFIRM = 9;
    private static final int MSG_DIALOG_AFTER_10s_UPDATE = 10;

    private final int MSG_PROGRESS_START = 1;
    private final int MSG_PROGRESS_END = 2;
    private final int MSG_UPDATE = 3;
    private TextView tv_dialog_content;

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onLoadLoaded(final List<FileItem> fileItems) {
        if (getActivity() != null) {
            // The list swap and the notify run on the UI thread because RecyclerView adapters must
            // only change there. If the fragment has no activity, the result is dropped.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mList = fileItems;
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onLoadFinished() {

    }

    @Override
    public void onTitleChanged(String name) {
        // Guards against the callback arriving before initView has found the view.
        if (tv_currrent_path != null) {
            tv_currrent_path.setText(name);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the container's layout parameters are not applied to this
        // root.
        View view = inflater.inflate(R.layout.fragment_local, null);
        Log.i(TAG, "onCreateView.");
        initView(view);
        // Must follow initView, because a load can call onLoadLoaded, which uses mAdapter.
        initData();
        ((OtaUpdateActivity) getActivity()).setonLocalKeyDownListener(listener);
        return view;
    }

    private void initView(View view) {
        Log.i(TAG, "initView.");
        ib_back = view.findViewById(R.id.ib_back);
        ib_back.setOnClickListener(this);
        tv_currrent_path = view.findViewById(R.id.tv_currrent_path);
        rv_choose_list = view.findViewById(R.id.rv_choose_list);
        mAdapter = new OtaLocalAdapter();
        rv_choose_list.setAdapter(mAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        rv_choose_list.setLayoutManager(linearLayoutManager);
    }

    private void initData() {
        if (mPresenter == null) {
            mPresenter = new OtaLocalPresenter(this);
        }
        if (!mPresenter.checkPermission(getContext())) {
            // When permission is missing, no listing is loaded here; only the else branch starts a
            // load.
            ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE",}, 100);
        } else {
            mPresenter.load(getContext(), true, null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_back:
                back();
                break;

            default:
                break;
        }
    }

    private boolean isShowingSearchResult = false;

    /**
     * Returns true when the press was handled here, otherwise the presenter's answer. The
     * activity's key listener forwards this value.
     */
    private boolean back() {
        if (isShowingSearchResult) {
            isShowingSearchResult = false;
            mPresenter.load(getContext(), true, null);
            return true;
        }
        return mPresenter.back();
    }

    // 判断电池
    private boolean judgeBatteryStatus() {
        return GlobalHandlerFunctions.isBatteryStatusOk(getContext());
    }

    private void showUpgradeView(final String path_cur) {
        Log.e(TAG, "showUpgradeView!");
        // The property is set before the checks, so it is written even when the upgrade is
        // refused.
        SystemProperties.set("fiio.start.dropcaches", "1");

        // Battery is checked first, then storage; either failure shows a toast and returns without
        // notifying the activity.
        if (judgeBatteryStatus() == false) {
            Log.e(TAG, "battery is low !");
            Toast.makeText(getContext(), getString(R.string.keep_30), Toast.LENGTH_SHORT).show();
            return;
        }

        if(GlobalHandlerFunctions.isSdcardStatusOk() == false) {
            Log.e(TAG, "storage is low !");
            Toast.makeText(getContext(), getString(R.string.error_no_free_space_title), Toast.LENGTH_SHORT).show();
            return;
        }

        ((OtaUpdateActivity) getActivity()).onChoseOtaFile(path_cur);
    }

    private boolean time_control = false;
    private int time = 10;
    private String pkgPath = null;
    /**
     * Registered with the activity in onCreateView, so hardware back presses reach back() while
     * this fragment's view exists.
     */
    private OtaUpdateActivity.onLocalKeyDownListener listener = new OtaUpdateActivity.onLocalKeyDownListener() {

        @Override
        public boolean onBack() {
            return back();
        }

    };


    public class OtaLocalAdapter extends RecyclerView.Adapter<OtaLocalAdapter.LocalViewHolder> {

        @Override
        public LocalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new LocalViewHolder(LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.item_local, parent, false));
        }

        @Override
        public void onBindViewHolder(LocalViewHolder localViewHolder, int position) {
            // mList is non-null here because getItemCount reports 0 while it is null, so no rows
            // are bound.
            final FileItem fileItem = mList.get(position);
            localViewHolder.tv_file_name.setText(fileItem.getFileName());
            localViewHolder.iv_file_icon.setBackgroundResource(fileItem.isDir() ? R.drawable.item_folder : R.drawable.item_zip);
            // The listener is set on every bind and captures this row's item, so a recycled holder
            // never acts on a stale entry.
            localViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fileItem.isDir()) {
                        // A directory tap replaces the whole list through the presenter's
                        // callbacks instead of navigating to a new screen.
                        mPresenter.load(getContext(), false, fileItem.getFilePath());
                    } else {
                        // The path is kept in a field as well as passed on, so it survives after
                        // the row is recycled.
                        mChosenFilePath = fileItem.getFilePath();
                        showUpgradeView(mChosenFilePath);

                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList != null ? mList.size() : 0;
        }

        class LocalViewHolder extends RecyclerView.ViewHolder {

            private ImageView iv_file_icon;
            private TextView tv_file_name;

            public LocalViewHolder(View itemView) {
                super(itemView);
                iv_file_icon = itemView.findViewById(R.id.iv_pic);
                tv_file_name = itemView.findViewById(R.id.tv_name);
            }
        }
    }
}
