// Stand-in for the EMAS APM SDK's remote log Base64 helper (the SDK's remote log is not available):
// standard Base64, encoded without line breaks.
package com.aliyun.emas.apm.remote.log;

import android.util.Base64;

final class Base64Codec {
    private Base64Codec() {
    }

    static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
