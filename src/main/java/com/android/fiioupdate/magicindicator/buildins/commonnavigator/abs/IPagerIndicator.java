/*
 * Indicator contract that receives pager scroll, selection and scroll-state events, and separately
 * a list of PositionData from whoever provides it.
 */
package com.android.fiioupdate.magicindicator.buildins.commonnavigator.abs;

import com.android.fiioupdate.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

public interface IPagerIndicator {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    void onPositionDataProvide(List<PositionData> dataList);
}
