/*
 * Blinks the flashlight a given number of times. It turns the light on at once and queues
 * alternating off and on messages on one static Handler, whose handleMessage switches the light
 * through FlashUtil. Because the Handler is built during class initialisation, it binds to the
 * looper of whichever thread first touches this class.
 */
package com.calvetec.flashoncall.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * 闪关灯闪烁处理工具类
 */
public class SeekBarUtils {

    /**
     * 闪关灯打开关闭闪烁
     */
    private static final int START_FLICKER_WHAT = 10;
    private static final int CLOSE_FLICKER_WHAT = 11;

    public static void showTimesDialog(final Context context, int progress) {
    }

    /**
     * 传入间隔时长及闪烁次数
     */
    public static void startFlicker(int time, int number) {
        boolean start = true;
        // Two flashes need three timed toggles: with time 100 and number 2, the light goes off at
        // 100 ms, on at 200 ms and off at 300 ms.
        final int totalNum = number * 2 - 1;
        // A zero or negative time or count schedules nothing.
        if (time > 0 && number > 0) {
            for (int i = 0; i < totalNum; i++) {
                FlashUtil.startLighting();
                if (start) {
                    start = false;
                    // Delays are time*(i+1) from this call, not chained from one message to the
                    // next.
                    mHandler.sendEmptyMessageDelayed(CLOSE_FLICKER_WHAT, time * (i + 1));
                } else {
                    start = true;
                    mHandler.sendEmptyMessageDelayed(START_FLICKER_WHAT, time * (i + 1));
                }

            }
        }
    }

    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages with other what values are ignored.
            switch (msg.what) {
                case START_FLICKER_WHAT:
                    FlashUtil.startLighting();
                    break;
                case CLOSE_FLICKER_WHAT:
                    FlashUtil.closeLighting();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

}
