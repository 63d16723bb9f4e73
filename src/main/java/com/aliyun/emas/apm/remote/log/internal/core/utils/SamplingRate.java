/*
 * Sampling window: a hash taken modulo sampling_max_ceil is sampled when the result falls in
 * [sampling_floor, sampling_ceil).
 */
package com.aliyun.emas.apm.remote.log.internal.core.utils;

public class SamplingRate {
    public int sampling_max_ceil;
    //[sampling_floor, sampling_ceil) 该区间内才采样
    public int sampling_floor;
    public int sampling_ceil;
    public double sampling_rate;

    /**
     * Valid means max_ceil > 0 and 0 <= floor <= ceil <= max_ceil. sampling_rate is not checked.
     */
    boolean isValid() {
        if (sampling_max_ceil <= 0 || sampling_ceil < 0 || sampling_floor < 0 ||
                sampling_ceil > sampling_max_ceil || sampling_floor > sampling_max_ceil || sampling_floor > sampling_ceil) {
            return false;
        }
        return true;
    }
}
