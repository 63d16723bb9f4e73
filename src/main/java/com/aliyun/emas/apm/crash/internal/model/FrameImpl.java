/*
 * Holds one stack frame of a crash report (pc, symbol, file, offset, library and importance) and
 * supplies its builder. The three numeric properties are required: the builder keeps them boxed so
 * that an unset one stays null, and build() throws an exception listing every one still missing.
 * The three strings may stay null. Equality and hashing cover all six properties.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class FrameImpl extends CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame {
    /**
     * Primitive, so a built frame always has a number here, and equals compares it with ==.
     */
    private final long pc;
    private final String symbol;
    private final String file;
    private final long offset;
    private final String library;
    private final int importance;

    /**
     * Private, so instances are reachable only through Builder.build().
     */
    private FrameImpl(long pc, String symbol, String file, long offset, String library, int importance) {
        this.pc = pc;
        this.symbol = symbol;
        this.file = file;
        this.offset = offset;
        this.library = library;
        this.importance = importance;
    }

    @Override
    public long getPc() {
        return pc;
    }

    @Override
    public String getSymbol() {
        return symbol;
    }

    @Override
    public String getFile() {
        return file;
    }

    @Override
    public long getOffset() {
        return offset;
    }

    @Override
    public String getLibrary() {
        return library;
    }

    @Override
    public int getImportance() {
        return importance;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Concrete-class test, so frames from another subclass never compare equal to a FrameImpl.
        if (!(o instanceof FrameImpl)) return false;
        FrameImpl that = (FrameImpl) o;
        // Numeric fields use ==, while strings use Objects.equals, so two frames with null symbol,
        // file and library match whenever their three numbers match.
        return pc == that.pc && Objects.equals(symbol, that.symbol) && Objects.equals(file, that.file) && offset == that.offset && Objects.equals(library, that.library) && importance == that.importance;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes pc, offset and importance and combines them with the strings, so
        // equal frames hash alike.
        return Objects.hash(pc, symbol, file, offset, library, importance);
    }

    static final class Builder extends CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame.Builder {
        /**
         * A null value means pc has not been set; offset and importance follow the same rule.
         */
        private Long pc;
        private String symbol;
        private String file;
        private Long offset;
        private String library;
        private Integer importance;

        Builder() {
        }

        /**
         * Boxes the source's primitive getters, so a builder copied from any frame already passes
         * the required checks in build().
         */
        Builder(CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame source) {
            this.pc = source.getPc();
            this.symbol = source.getSymbol();
            this.file = source.getFile();
            this.offset = source.getOffset();
            this.library = source.getLibrary();
            this.importance = source.getImportance();
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame.Builder setPc(long pc) {
            this.pc = pc;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame.Builder setSymbol(String symbol) {
            this.symbol = symbol;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame.Builder setFile(String file) {
            this.file = file;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame.Builder setOffset(long offset) {
            this.offset = offset;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame.Builder setLibrary(String library) {
            this.library = library;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame.Builder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        @Override
        public CrashAnalysisReport.Session.Event.Application.Execution.Thread.Frame build() {
            // Example: new Builder().setPc(16).build(), with offset and importance unset, throws
            // IllegalStateException with "Missing required properties: offset importance". The
            // names appear in the order of these checks, not the order of the setter calls.
            StringBuilder missing = new StringBuilder();
            if (pc == null) missing.append(" pc");
            if (offset == null) missing.append(" offset");
            if (importance == null) missing.append(" importance");
            if (missing.length() > 0) throw new IllegalStateException("Missing required properties:" + missing);
            // Unboxing cannot throw here, because each boxed field was checked for null above.
            return new FrameImpl(pc, symbol, file, offset, library, importance);
        }
    }
}
