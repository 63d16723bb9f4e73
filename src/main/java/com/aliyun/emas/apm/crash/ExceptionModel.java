/*
 * Describes an exception passed to ApmCrashAnalysis.recordException(ExceptionModel). It holds a
 * name, a reason, a source language, stack frames and three flags. Instances come only from
 * Builder and have no setters. build replaces a null name or reason with "" and a null language
 * with Unknown. stackFrames stays null if it is never set.
 */
package com.aliyun.emas.apm.crash;

import java.util.List;

public class ExceptionModel {
    private String name;
    private String reason;
    private SourceLanguage language;
    private List<StackFrame> stackFrames;
    private boolean custom, urgent, quitApp;
    public SourceLanguage getLanguage() {
        return language;
    }

    public String getName() {
        return name;
    }

    public String getReason() {
        return reason;
    }

    public List<StackFrame> getStackFrames() {
        return stackFrames;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isQuitApp() {
        return quitApp;
    }

    public boolean isUrgent() {
        return urgent;
    }

    public final static class Builder {
        private String name = "";
        private String reason = "";
        private SourceLanguage language = SourceLanguage.Unknown;
        private List<StackFrame> stackFrames;
        /**
         * Unless changed, custom is true and urgent and quitApp are false.
         */
        private boolean custom = true, urgent = false, quitApp = false;
        public ExceptionModel build() {
            ExceptionModel s = new ExceptionModel();
            s.name = name != null ? name : "";
            s.reason = reason != null ? reason : "";
            s.language = language != null ? language : SourceLanguage.Unknown;
            // Keeps the caller's list reference, so later changes to that list show through the
            // built model.
            s.stackFrames = stackFrames;
            s.custom = custom;
            s.urgent = urgent;
            s.quitApp = quitApp;
            return s;
        }

        public Builder setCustom(boolean custom) {
            this.custom = custom;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setQuitApp(boolean quitApp) {
            this.quitApp = quitApp;
            return this;
        }

        public Builder setReason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder setSourceLanguage(SourceLanguage language) {
            this.language = language;
            return this;
        }

        /**
         * Accepts null, which build leaves as a null stackFrames.
         */
        public Builder setStackTrace(List<StackFrame> stackFrames) {
            this.stackFrames = stackFrames;
            return this;
        }

        public Builder setUrgent(boolean urgent) {
            this.urgent = urgent;
            return this;
        }
    }
}
