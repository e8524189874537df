/*
 * Supplies a fragment pager with a caller-owned list of fragments and builds the header view for
 * each tab. Tab labels come from a fixed two-entry string array and are read at the same position
 * as the fragment list, so position 0 shows the online-update label and position 1 the
 * local-update label.
 */
package com.android.fiioupdate.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.android.fiioupdate.R;

import java.util.List;

public class MyTabAdapter extends FragmentPagerAdapter {
    private Context context;
    private LayoutInflater mInflater;

    private List<Fragment> fragments;
    /**
     * Holds two entries, so getTabView with a position of 2 or more throws
     * ArrayIndexOutOfBoundsException even when more fragments are supplied.
     */
    private int[] titles = new int[]{
            R.string.online_update,
            R.string.local_update,
    };

    public MyTabAdapter(FragmentManager fm, Context context,List<Fragment> fragments) {
        super(fm);
        this.context = context;
        mInflater = LayoutInflater.from(context);
        // The list is kept by reference, so getCount and getItem reflect whatever the caller holds
        // in it.
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public View getTabView(int position) {
        // Inflating with a null root means the layout's own root layout parameters are not applied
        // until the view is attached to a parent.
        View view = mInflater.inflate(R.layout.upgrade_tab,null);
        TextView tv = view.findViewById(R.id.tv_upgrade_tab);
        tv.setText(titles[position]);
        tv.setTag(position);
        return view;
    }
}
