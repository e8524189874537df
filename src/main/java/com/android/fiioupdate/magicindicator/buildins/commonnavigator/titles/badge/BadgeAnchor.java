/*
 * Named anchor positions for placing a badge: plain edges of the view, edges of its content area,
 * and center or edge reference lines along the x or y axis.
 */
package com.android.fiioupdate.magicindicator.buildins.commonnavigator.titles.badge;

public enum BadgeAnchor {

    // 一般锚点
    LEFT,
    TOP,
    RIGHT,
    BOTTOM,

    // 锚点是根据内容区域计算的（只将内容周围的边框视为边界，内容指文本、图片等）
    CONTENT_LEFT,
    CONTENT_TOP,
    CONTENT_RIGHT,
    CONTENT_BOTTOM,


    // 根据TextView自定义Badge位置的实现
    CENTER_X,             // 以ITabView中心作为badge的x轴参考线
    CENTER_Y,             // 以ITabView中心作为badge的y轴参考线
    LEFT_EDGE_CENTER_X,   // 以ITabView左边作为badge的x轴参考线
    TOP_EDGE_CENTER_Y,   // 以ITabView上边作为badge的y轴参考线
    RIGHT_EDGE_CENTER_X, // 以ITabView右边作为badge的x轴参考线
    BOTTOM_EDGE_CENTER_Y        // 以ITabView下边作为badge的y轴参考线

}
