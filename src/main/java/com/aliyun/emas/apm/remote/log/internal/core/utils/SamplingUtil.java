/*
 * Decides the same way on every call whether this device is sampled, by hashing the utdid from
 * LogRuntime and testing the result against a SamplingRate window. A null or invalid rate, or an
 * empty utdid, gives false.
 */
package com.aliyun.emas.apm.remote.log.internal.core.utils;

import android.text.TextUtils;

import com.aliyun.emas.apm.remote.log.LogLevel;
import com.aliyun.emas.apm.remote.log.LogRuntime;

public abstract class SamplingUtil {
    public static boolean shouldSample(SamplingRate samplingRate) {
        boolean rst = false;
        if (null == samplingRate || !samplingRate.isValid()) {
            LogRuntime.getInstance().log(LogLevel.D, "sampling rate is " + (samplingRate == null ? "null" : "invalid"));
        } else {
            String utdid = LogRuntime.getUtdid();
            if (!TextUtils.isEmpty(utdid)) {
                // Masking off the sign bit keeps the hash non-negative, so mod lies in [0,
                // max_ceil). Example: max_ceil 100, floor 0, ceil 10 with a hash of 1234 gives 34,
                // which is not sampled.
                int rand = utdid.hashCode() & 0x7fffffff;
                int mod = rand % samplingRate.sampling_max_ceil;
                if (mod >= samplingRate.sampling_floor && mod < samplingRate.sampling_ceil) {
                    rst = true;
                }
                if (!rst) {
                    LogRuntime.getInstance().log(LogLevel.D, "hash: " + rand + ", floor: " + samplingRate.sampling_floor + ", ceil: " + samplingRate.sampling_ceil);
                }
            } else {
                LogRuntime.getInstance().log(LogLevel.D, "utdid is empty, not hit sampling");
            }
        }
        return rst;
    }
}
