/*
 * Network settings rule adding per-URL sample-rate overrides, a report period and a max event
 * count to the base rule. NetworkRuleTransform fills it from JSON, defaulting to one minute and
 * 20; the URL set stays null when the config lists none.
 */
package com.alibaba.sdk.android.networkmonitor;

import com.aliyun.emas.apm.settings.EventRule;

import java.util.Set;

public class NetworkEventRule extends EventRule {

    public Set<UrlSampleRule> urlList;

    public long reportPeriodicity;

    public int maxEventCount;

    public void setUrlList(Set<UrlSampleRule> urlList) {
        this.urlList = urlList;
    }

    public long getReportPeriodicity() {
        return reportPeriodicity;
    }

    public Set<UrlSampleRule> getUrlList() {
        return urlList;
    }

    public void setReportPeriodicity(long reportPeriodicity) {
        this.reportPeriodicity = reportPeriodicity;
    }

    public void setMaxEventCount(int maxEventCount) {
        this.maxEventCount = maxEventCount;
    }

    public int getMaxEventCount() {
        return maxEventCount;
    }

    /**
     * Immutable URL-to-rate pair; the url is either a plain substring or a slash-wrapped regex, as
     * isMatchHost reads it.
     */
    public static class UrlSampleRule {
        public final String url;
        public final double sampleRate;

        public UrlSampleRule(String url, double sampleRate) {
            this.url = url;
            this.sampleRate = sampleRate;
        }

        public double getSampleRate() {
            return sampleRate;
        }

        public String getUrl() {
            return url;
        }
    }

}
