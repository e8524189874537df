/*
 * Extends the title-view contract with the four edges of the view's content, so callers can align
 * to the text or image rather than the whole view's bounds.
 */
package com.android.fiioupdate.magicindicator.buildins.commonnavigator.abs;

public interface IMeasurablePagerTitleView extends IPagerTitleView {

    /**
     * 返回pagerTitleView内容的左边界
     * 若想获得更精准的位置(比如说做文字的缩放动画)，可通过这个方法判断
     */
    int getContentLeft();

    /**
     * 返回pagerTitleView内容的上边界
     * 若想获得更精准的位置(比如说做文字的缩放动画)，可通过这个方法判断
     */
    int getContentTop();

    /**
     * 返回pagerTitleView内容的右边界
     * 若想获得更精准的位置(比如说做文字的缩放动画)，可通过这个方法判断
     */
    int getContentRight();

    /**
     * 返回pagerTitleView内容的下边界
     * 若想获得更精准的位置(比如说做文字的缩放动画)，可通过这个方法判断
     */
    int getContentBottom();
}
