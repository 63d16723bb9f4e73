/*
 * Persists the settings JSON to a single file in the app's files directory and reads it back.
 * Reads return null when the file is missing, empty or unreadable, and write failures are only
 * logged.
 */
package com.aliyun.emas.apm.settings;

import android.content.Context;
import android.text.TextUtils;

import com.aliyun.emas.apm.logger.Logger;
import com.aliyun.emas.apm.util.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.Writer;

import org.json.JSONObject;

public class SettingsCache {

    private final Logger logger;
    private final File file;

    SettingsCache(Context context, Logger logger) {
        this.logger = logger;
        this.file = new File(context.getFilesDir(), "com.emas.apm.settings.json");
    }

    private File getFile() {
        return file;
    }


    JSONObject readCachedSettings() {
        JSONObject result = null;
        File cachedSettingsFile = getFile();
        if (!cachedSettingsFile.exists()) {
            logger.d("Settings file does not exist.");
            return result;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(cachedSettingsFile);
            final String jsonString = CommonUtils.streamToString(in);
            // An empty file yields null rather than a parse error.
            if (!TextUtils.isEmpty(jsonString)) {
                result = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            logger.d("Failed to fetch cached settings", e);
        } finally {
            CommonUtils.closeSafely(in);
        }

        return result;
    }


    void writeCachedSettings(JSONObject jsonObject) {
        // A null object leaves the existing cache file untouched.
        if (jsonObject == null) {
            return;
        }


        Writer fw = null;
        try {
            // FileWriter truncates the file, so each write replaces the whole previous cache.
            fw = new FileWriter(getFile());
            fw.write(jsonObject.toString());
            fw.flush();
        } catch (Exception e) {
            logger.w("Failed to cache settings", e);
        } finally {
            CommonUtils.closeSafely(fw);
        }
    }
}
