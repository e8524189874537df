/*
 * Navigator contract receiving pager scroll, selection and scroll-state events, attach and detach
 * notices from the indicator, and data-change refreshes.
 */
package com.android.fiioupdate.magicindicator.abs;

public interface IPagerNavigator {

    void onPageScrollStateChanged(int state);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onAttachToMagicIndicator();

    void onDetachFromMagicIndicator();

    /**
     * 在adapter的notifyDataSetChanged后调用，反映数据的变化
     */
    void notifyDataSetChanged();
}
