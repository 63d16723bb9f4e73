/*
 * Generates a session id string from a 10-byte value made of the time, a per-process counter and
 * the process id, followed by a fixed slice of a random hash. The hash is computed once when the
 * class loads, so every id made in one process shares its last 12 characters, while the leading
 * part changes with each construction. The result is upper-cased.
 */
package com.aliyun.emas.apm.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class ProductSessionId {
    /**
     * Shared by all instances; only its low 16 bits reach the id, so the value repeats after 65536
     * ids.
     */
    private static final AtomicLong sequence = new AtomicLong(0);
    private static final String seedHash = CommonUtils.sha1(UUID.randomUUID().toString() + System.currentTimeMillis());
    private final String sessionId;

    /**
     * 使用时间戳，序列和进程id生成
     * [0, 5] ->  时间戳，6byte
     * [6, 7] -> 序列，2byte
     * [8, 9] -> 进程id（取short类型），2byte
     */
    public ProductSessionId() {
        byte[] value = new byte[10];
        fillTimestamp(value);
        fillSequence(value);
        fillProcessId(value);

        String hexString = CommonUtils.toHexString(value);

        // The three slices cover characters 0 to 20 in order with nothing between them, so they
        // reproduce the start of the encoded bytes unchanged before the 12 hash characters are
        // appended.
        sessionId = String.format(Locale.US, "%s%s%s%s", hexString.substring(0, 12), hexString.substring(12, 16),
                hexString.subSequence(16, 20), seedHash.substring(0, 12)).toUpperCase(Locale.US);
    }

    private void fillProcessId(byte[] value) {

        // Only the low 16 bits of the pid are kept: pid 70000 becomes 4464, bytes 11 70.
        byte[] processIdBytes = toShortBytes(android.os.Process.myPid());
        value[8] = processIdBytes[0];
        value[9] = processIdBytes[1];
    }

    private void fillSequence(byte[] value) {
        long seq = sequence.incrementAndGet();
        byte[] seqBytes = toShortBytes(seq);
        value[6] = seqBytes[0];
        value[7] = seqBytes[1];
    }

    private void fillTimestamp(byte[] value) {
        // Whole seconds go into 4 bytes and the leftover milliseconds into 2: 5123 ms gives 00 00
        // 00 05 and 00 7B.
        long millillis = new Date().getTime();
        long secondes = millillis / 1000;
        long leftMillis = millillis % 1000;
        byte[] secondsBytes = toIntBytes(secondes);
        value[0] = secondsBytes[0];
        value[1] = secondsBytes[1];
        value[2] = secondsBytes[2];
        value[3] = secondsBytes[3];
        byte[] leftMillisBytes = toShortBytes(leftMillis);
        value[4] = leftMillisBytes[0];
        value[5] = leftMillisBytes[1];
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String toString() {
        return sessionId;
    }

    /**
     * The cast keeps the low 16 bits, and a new buffer is big-endian, so the high byte comes first
     * in the returned array.
     */
    private static byte[] toShortBytes(long value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        // 按网络字节序Big-Endian写入
        byteBuffer.putShort((short) value);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) byteBuffer).position(0);
        return byteBuffer.array();

    }

    private static byte[] toIntBytes(long value) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        // 按网络字节序Big-Endian写入
        byteBuffer.putInt((int) value);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) byteBuffer).position(0);
        return byteBuffer.array();

    }

}
