// Stand-in for the EMAS APM SDK's remote log task (the SDK's remote log is not available): one task
// reply from the remote log server, its raw bytes, type, the X-Rdwp-* headers and its data.
package com.aliyun.emas.apm.remote.log;

import com.alibaba.fastjson.JSONObject;

public class Task2 {
    public byte[] raw;
    public String type;
    public String appKey;
    public String appId;
    public String requestId;
    public String opCode;
    public String replyId;
    public String replyCode;
    public String sessionId;
    public String replyMessage;
    public JSONObject data;
}
