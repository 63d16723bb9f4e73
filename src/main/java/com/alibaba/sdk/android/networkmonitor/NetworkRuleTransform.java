/*
 * Turns the "network" settings JSON into a NetworkEventRule: URL overrides, report period and max
 * event count.
 */
package com.alibaba.sdk.android.networkmonitor;

import com.aliyun.emas.apm.settings.EventRule;
import com.aliyun.emas.apm.settings.EventRuleTransform;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkRuleTransform implements EventRuleTransform {

    @Override
    public EventRule transformRule(JSONObject object) throws JSONException {
        NetworkEventRule rule = new NetworkEventRule();
        // A null object yields a rule with field defaults (null list, zero period, zero count),
        // not the JSON defaults below.
        if (object != null) {

            JSONArray rulesJson = object.optJSONArray("urlList");
            Set<NetworkEventRule.UrlSampleRule> urlList = null;
            if (rulesJson != null && rulesJson.length() > 0) {
                urlList = new HashSet<>();
                for (int i = 0; i != rulesJson.length(); ++i) {
                    // A non-object element throws here, outside the try, and aborts the whole
                    // transform.
                    JSONObject ruleJson = rulesJson.getJSONObject(i);
                    try {
                        // Entries missing url or sampleRate are skipped; UrlSampleRule has no
                        // equals, so duplicate entries stay separate.
                        urlList.add(new NetworkEventRule.UrlSampleRule(ruleJson.getString("url"), ruleJson.getDouble("sampleRate")));
                    } catch (Exception ex) {
                    }
                }
            }

            rule.setUrlList(urlList);
            rule.setReportPeriodicity(object.optLong("reportPeriodicity", TimeUnit.MINUTES.toMillis(1))); // Default is 1min
            rule.setMaxEventCount(object.optInt("maxEventCount", 20));

        }
        return rule;
    }
}
