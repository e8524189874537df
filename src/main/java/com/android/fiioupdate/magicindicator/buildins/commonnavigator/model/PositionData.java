package com.android.fiioupdate.magicindicator.buildins.commonnavigator.model;

/**
 * The position of one pager title, handed to an indicator.
 */
public class PositionData {
}
