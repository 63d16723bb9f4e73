package com.alibaba.sdk.android.networkmonitor;

public final class R {
    private R() {
    }
}
