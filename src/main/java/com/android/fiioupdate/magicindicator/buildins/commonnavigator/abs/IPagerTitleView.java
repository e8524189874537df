package com.android.fiioupdate.magicindicator.buildins.commonnavigator.abs;

/**
 * Callbacks that carry the total page count, so a title can tell where it sits among all pages.
 */
public interface IPagerTitleView {

    /**
     * 这个方法是在选中指定的页面时调用
     *
     * @param index 选中的页面，下标从0开始
     * @param totalCount 总的页面数量
     */
    void onSelected(int index, int totalCount);

    /**
     * 这个方法是在非选中的页面时调用
     *
     * @param index 非选中的页面，下标从0开始
     * @param totalCount 总的页面数量
     */
    void onDeselected(int index, int totalCount);

    /**
     * 指示器滑动到了该titleview，但该tilteview并未占据屏幕。即将进入屏幕范围
     *
     * @param index  进入页面的下标，下标从0开始
     * @param totalCount  总的页面的数量
     * @param enterPercent 进入的百分比
     * @param leftToRight 从左到右
     */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);

    /**
     * 指示器在该titleview上已占了大半个屏幕。即将离开该屏幕
     *
     * @param index  离开页面下标，下标从0开始
     * @param totalCount 总的页面数量
     * @param leavePercent 离开的百分比
     * @param leftToRight  从左到右
     */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);
}
