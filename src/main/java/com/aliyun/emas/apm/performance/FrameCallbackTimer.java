/*
 * Re-posts itself on the Choreographer every frame while posted and reports each frame's time and
 * the gap since the previous frame to a listener. postFrame and unpostFrame toggle the loop and
 * reset the previous-frame time.
 */
package com.aliyun.emas.apm.performance;

import android.view.Choreographer;

public class FrameCallbackTimer implements Choreographer.FrameCallback {
    private final FrameListener listener;
    private boolean posted = false;
    private long lastFrameNanos = 0;

    public static interface FrameListener {
        void onFrame(long frameNanos, long intervalNanos);
    }

    public FrameCallbackTimer(FrameListener listener) {
        this.listener = listener;
    }

    public boolean isPosted() {
        return posted;
    }

    public void postFrame() {
        if (posted) {
            return;
        }

        posted = true;
        lastFrameNanos = 0;
        Choreographer.getInstance().postFrameCallback(this);
    }

    public void unpostFrame() {
        if (!posted) {
            return;
        }

        posted = false;
        lastFrameNanos = 0;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (posted) {
            // The first frame after postFrame only records its time because lastFrameNanos is 0.
            // For example, frames at 1,000,000,000 and 1,016,666,667 ns report an interval of
            // 16,666,667 ns. A non-increasing frame time is skipped but still stored.
            if (lastFrameNanos > 0 && frameTimeNanos > lastFrameNanos) {
                listener.onFrame(frameTimeNanos, frameTimeNanos - lastFrameNanos);
            }

            lastFrameNanos = frameTimeNanos;
            Choreographer.getInstance().postFrameCallback(this);
        }
    }
}
