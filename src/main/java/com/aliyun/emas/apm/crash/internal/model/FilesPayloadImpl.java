/*
 * Groups a list of file values with an orgId string into one payload and supplies the builder that
 * assembles it. build() checks nothing, so either field may be null.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.FilesPayload} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class FilesPayloadImpl extends CrashAnalysisReport.FilesPayload {
    private final List<CrashAnalysisReport.FilesPayload.File> files;
    private final String orgId;

    private FilesPayloadImpl(List<CrashAnalysisReport.FilesPayload.File> files, String orgId) {
        this.files = files;
        this.orgId = orgId;
    }

    @Override
    public List<CrashAnalysisReport.FilesPayload.File> getFiles() {
        // Returns the same list that was given to the builder, so its type and any later changes
        // to it are whatever the caller supplied.
        return files;
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof FilesPayloadImpl)) return false;
        FilesPayloadImpl that = (FilesPayloadImpl) o;
        // List equality calls each file's equals in order, and for FileImpl entries that compares
        // byte contents, so payloads holding equal files in the same order are equal.
        return Objects.equals(files, that.files) && Objects.equals(orgId, that.orgId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(files, orgId);
    }

    static final class Builder extends CrashAnalysisReport.FilesPayload.Builder {
        private List<CrashAnalysisReport.FilesPayload.File> files;
        private String orgId;

        Builder() {
        }

        /**
         * Shares the source's list reference rather than copying its elements.
         */
        Builder(CrashAnalysisReport.FilesPayload source) {
            this.files = source.getFiles();
            this.orgId = source.getOrgId();
        }

        @Override
        public CrashAnalysisReport.FilesPayload.Builder setFiles(List<CrashAnalysisReport.FilesPayload.File> files) {
            this.files = files;
            return this;
        }

        @Override
        public CrashAnalysisReport.FilesPayload.Builder setOrgId(String orgId) {
            this.orgId = orgId;
            return this;
        }

        @Override
        public CrashAnalysisReport.FilesPayload build() {
            // An unset files list reaches the value as null, not as an empty list.
            return new FilesPayloadImpl(files, orgId);
        }
    }
}
