/*
 * Holds one named file of a files payload as a filename and a raw byte array, and supplies its
 * builder. Equality compares the bytes' contents rather than the array's identity.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.FilesPayload.File} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class FileImpl extends CrashAnalysisReport.FilesPayload.File {
    private final String filename;
    private final byte[] contents;

    private FileImpl(String filename, byte[] contents) {
        this.filename = filename;
        this.contents = contents;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    @Override
    public byte[] getContents() {
        // Returns the array held in the field itself, not a copy.
        return contents;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof FileImpl)) return false;
        FileImpl that = (FileImpl) o;
        // Arrays.equals compares element by element, so two files with distinct arrays holding the
        // same bytes are equal, and two null arrays also match.
        return Objects.equals(filename, that.filename) && Arrays.equals(contents, that.contents);
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the contents (0 for null), matching the content-based equals;
        // passing the array itself to Objects.hash would hash its identity instead.
        return Objects.hash(filename, Arrays.hashCode(contents));
    }

    static final class Builder extends CrashAnalysisReport.FilesPayload.File.Builder {
        private String filename;
        private byte[] contents;

        Builder() {
        }

        Builder(CrashAnalysisReport.FilesPayload.File source) {
            this.filename = source.getFilename();
            this.contents = source.getContents();
        }

        @Override
        public CrashAnalysisReport.FilesPayload.File.Builder setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        @Override
        public CrashAnalysisReport.FilesPayload.File.Builder setContents(byte[] contents) {
            this.contents = contents;
            return this;
        }

        @Override
        public CrashAnalysisReport.FilesPayload.File build() {
            // Neither field is checked, so a file with a null name or null contents can be built.
            return new FileImpl(filename, contents);
        }
    }
}
