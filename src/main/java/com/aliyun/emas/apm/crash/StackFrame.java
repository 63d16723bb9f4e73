/*
 * Immutable stack frame for ExceptionModel holding symbol, file, line, library and address, built
 * only through Builder. build replaces a null symbol, file or library with "", so the getters for
 * these never return null. The library starts unset, so it is "" unless a value is given.
 */
package com.aliyun.emas.apm.crash;

public class StackFrame {
    private String symbol;
    private String file;
    private int line;
    private String library;
    private long address;

    public long getAddress() {
        return address;
    }

    public String getFile() {
        return file;
    }

    public String getLibrary() {
        return library;
    }

    public int getLine() {
        return line;
    }

    public String getSymbol() {
        return symbol;
    }

    public final static class Builder {
        private String symbol = "";
        private String file = "";
        private int line;
        private String library;
        /**
         * Stays -1 when setAddress is never called; line likewise stays 0 unless set.
         */
        private long address=-1L;
        public StackFrame build() {
            StackFrame stackFrame = new StackFrame();
            stackFrame.symbol = symbol != null ? symbol : "";
            stackFrame.file = file != null ? file : "";
            stackFrame.line = line;
            stackFrame.library = library != null ? library : "";
            stackFrame.address = address;
            return stackFrame;
        }

        public Builder setAddress(long address) {
            this.address = address;
            return this;
        }

        public Builder setFile(String file) {
            this.file = file;
            return this;
        }

        public Builder setLibrary(String library) {
            this.library = library;
            return this;
        }

        public Builder setLine(int line) {
            this.line = line;
            return this;
        }

        public Builder setSymbol(String symbol) {
            this.symbol = symbol;
            return this;
        }
    }
}
