/*
 * Singleton that turns a server reply into a Task2. decodeBytes Base64-decodes raw bytes into a
 * UTF-8 string. parseReply reads JSON text with fastjson and copies three things into a new task:
 * the top-level type, a fixed set of X-Rdwp-* header values and the data object. It also keeps the
 * raw bytes on the task.
 */
package com.aliyun.emas.apm.remote.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

public class RemoteLogReplyParser {
    private String tag = "TLogReply";

    // 静态内部类，负责持有实例
    private static abstract class InstanceHolder{
        private static RemoteLogReplyParser instance = new RemoteLogReplyParser();
    }

    /**
     * 获取单例实例
     * @return 返回唯一的实例
     */
    public static synchronized RemoteLogReplyParser getInstance() {
        return InstanceHolder.instance;
    }

    // 私有构造函数，防止从外部创建实例
    private RemoteLogReplyParser() {
    }

    public String decodeBytes(byte[] data) throws IOException {
        byte[] rst = Base64Codec.decode(data);
        // The String constructor that takes a charset name can throw UnsupportedEncodingException,
        // which is an IOException.
        return new String(rst,"utf-8");
    }

    /**
     * rawData is stored as given, and contentStr must be the JSON text, such as the output of
     * decodeBytes.
     */
    public Task2 parseReply(byte[] rawData, String contentStr) {

        JSONObject jObj = JSON.parseObject(contentStr);
        Task2 task = new Task2();
        task.raw = rawData;
        // Each field is set only when its key is present, so a missing key leaves the Task2
        // default in place. Example: {"type":"x","headers":{"X-Rdwp-Op-Code":"y"}} sets type to x
        // and opCode to y, and no other field.
        if (jObj.containsKey("type")) {
            String type = jObj.getString("type");
            task.type = type;
        }
        if (jObj.containsKey("headers")) {
            // The value is cast straight to JSONObject, so a headers entry that is not a JSON
            // object fails with ClassCastException.
            JSONObject headers = (JSONObject)jObj.get("headers");
            if (headers.containsKey("X-Rdwp-App-Key")) {
                String appKey = headers.getString("X-Rdwp-App-Key");
                task.appKey = appKey;
            }
            if (headers.containsKey("X-Rdwp-App-Id")) {
                String appId = headers.getString("X-Rdwp-App-Id");
                task.appId = appId;
            }
            if (headers.containsKey("X-Rdwp-Request-Id")) {
                String requestId = headers.getString("X-Rdwp-Request-Id");
                task.requestId = requestId;
            }
            if (headers.containsKey("X-Rdwp-Op-Code")) {
                String opCode = headers.getString("X-Rdwp-Op-Code");
                task.opCode = opCode;
            }
            if (headers.containsKey("X-Rdwp-Reply-Id")) {
                String replyId = headers.getString("X-Rdwp-Reply-Id");
                task.replyId = replyId;
            }
            if (headers.containsKey("X-Rdwp-Reply-Code")) {
                String replyCode = headers.getString("X-Rdwp-Reply-Code");
                task.replyCode = replyCode;
            }
            if (headers.containsKey("X-Rdwp-Session-Id")) {
                String sessionId = headers.getString("X-Rdwp-Session-Id");
                task.sessionId = sessionId;
            }
            if (headers.containsKey("X-Rdwp-Reply-Message")) {
                String replyMessage = headers.getString("X-Rdwp-Reply-Message");
                task.replyMessage = replyMessage;
            }
        }
        if (jObj.containsKey("data")) {
            // data is kept as a whole JSONObject rather than split into typed fields.
            JSONObject data = jObj.getJSONObject("data");
            task.data = data;
        }
        return task;
    }
}
