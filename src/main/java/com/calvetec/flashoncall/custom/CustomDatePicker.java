/*
 * Holds the scroll-unit enum; 1 and 2 are separate bits, so they combine with OR.
 */
package com.calvetec.flashoncall.custom;

/**
 * 日期选择器的滚动单位，CustomTimePicker 按位组合使用
 */
public class CustomDatePicker {

    public enum SCROLL_TYPE {
        HOUR(1),
        MINUTE(2);

        public int value;

        SCROLL_TYPE(int value) {
            this.value = value;
        }
    }
}
