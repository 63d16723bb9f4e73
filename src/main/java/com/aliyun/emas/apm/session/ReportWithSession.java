/*
 * One stored report read back from disk: its events, the parsed execution metadata and the file it
 * was read from.
 */
package com.aliyun.emas.apm.session;

import com.aliyun.emas.apm.report.AppInfo;
import com.aliyun.emas.apm.report.DeviceInfo;
import com.aliyun.emas.apm.report.Sdk;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportWithSession
{

    public long start;

    public JSONArray events;

    public Sdk sdk;

    public DeviceInfo deviceInfo;

    public File reportFile;

    public JSONObject executionJson;

    public AppInfo appInfo;

    public String launchSession;

    public double sampleRate;

    public JSONObject user;

}
