/*
 * Turns a raw touch stream into fling start and end callbacks. A drag counts as started once the
 * finger moves farther than the slop from the point where it went down; the gesture ends on up, on
 * cancel, or when onFlingEnd is called from outside. Each gesture gives at most one start and one
 * end.
 */
package com.aliyun.emas.apm.performance;

import android.view.MotionEvent;

/**
 * 触摸事件中滚动的典型特征
 */
public class TouchFlingDetector {
    /**
     * 触摸事件当前状态
     */
    private boolean touching;
    /**
     * 滚动状态
     */
    private boolean flinging;

    /**
     * Touch-down position; it is not updated on move, so the slop is measured from the down point.
     */
    private float lastX;
    private float lastY;
    /**
     * 操作距离
     */
    private final float slop;
    /**
     * 滚动状态的监听
     */
    private final FlingListener listener;

    /**
     * 默认初始化
     */
    public TouchFlingDetector(float slop, FlingListener listener) {
        this.slop = slop;
        this.listener = listener;
    }

    /**
     * fling 滚动事件的监听
     */
    public interface FlingListener {
        void onFlingStart(long eventTime);

        void onFlingEnd(long eventTime);
    }

    /**
     * 监听 Activity 的 touch 事件
     *
     * @param action 触摸事件的动作
     * @param x      坐标点 - 宽度
     * @param y      坐标点 - 高度
     * @param eventTime 事件时间
     */
    public void onTouch(int action, float x, float y, long eventTime) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                flinging = false;
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // 正在触摸
                if (touching && !flinging) {
                    // With a slop of 24, a move of (15, 20) from the down point gives a hypot of
                    // 25 and starts the fling; (10, 20) gives about 22.4 and does not.
                    if (Math.hypot(x - lastX, y - lastY) > slop) {
                        flinging = true;
                        listener.onFlingStart(eventTime);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (flinging) {
                    listener.onFlingEnd(eventTime);
                }
                touching = false;
                flinging = false;
                break;
            // Pointer-down and pointer-up of extra fingers are ignored.
            default:
                break;
        }
    }

    /**
     * Ends a gesture from outside, for example when the page pauses mid-drag; it fires onFlingEnd
     * only if a fling had started.
     */
    public void onFlingEnd(long eventTime) {
        if (flinging) {
            listener.onFlingEnd(eventTime);
        }
        touching = false;
        flinging = false;
    }
}
