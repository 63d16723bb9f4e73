package com.aliyun.emas.apm.crash.anr;

/**
 * @hide
 */
public final class R {

    /**
     * @hide
     */
    private R() {
    }
}
