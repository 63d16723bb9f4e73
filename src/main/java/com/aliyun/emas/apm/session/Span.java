/*
 * Mutable record of one sub-span: its times, name, type, start order and thread names.
 */
package com.aliyun.emas.apm.session;

public class Span {
    public long startTime;
    public long endTime;
    public String name;
    public String type;
    public int index;
    public String startThread;
    public String endThread;
}
