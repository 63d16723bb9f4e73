/*
 * Reads the current process's memory and thread figures from /proc/self/status into a
 * MemorySnapshot. A single shared instance keeps the latest snapshot and the one before it. Each
 * refresh replaces the current snapshot, and getCurrent returns it.
 */
package com.aliyun.emas.apm.mem.monitor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MemoryStatsSampler {
    private MemorySnapshot previous;
    private MemorySnapshot current;
    private final Pattern vmSizePattern = Pattern.compile("VmSize:\\s*(\\d+)\\s*kB");
    private final Pattern vmRssPattern = Pattern.compile("VmRSS:\\s*(\\d+)\\s*kB");
    private final Pattern threadsPattern = Pattern.compile("Threads:\\s*(\\d+)\\s*");

    private static abstract class InstanceHolder {
        private static final MemoryStatsSampler instance = new MemoryStatsSampler();
    }

    public static MemoryStatsSampler getInstance() {
        return InstanceHolder.instance;
    }

    public MemorySnapshot getCurrent() {
        return current;
    }

    public void refresh() {
        // The old snapshot is kept before a fresh one is built. A reader that calls getCurrent
        // during a refresh can see the new, still-empty snapshot.
        previous = current;
        current = new MemorySnapshot();
        // Each matched line sets one field. VmSize and VmRSS are in kB as written by the kernel.
        // If the file cannot be opened or read, the IOException is ignored and fields not yet
        // parsed stay at their defaults.
        try (final BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.startsWith("VmSize")) {
                    Matcher matcher = vmSizePattern.matcher(line);
                    if (matcher.find()) {
                        String vmSize = matcher.group(1);
                        current.setVmSizeKb(parseValue(vmSize));
                    }
                } else if (line.startsWith("VmRSS")) {
                    Matcher matcher = vmRssPattern.matcher(line);
                    if (matcher.find()) {
                        String vmRss = matcher.group(1);
                        current.setVmRssKb(parseValue(vmRss));
                    }
                } else if (line.startsWith("Threads")) {
                    Matcher matcher = threadsPattern.matcher(line);
                    if (matcher.find()) {
                        String threads = matcher.group(1);
                        current.setThreadCount(parseValue(threads));
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    private MemoryStatsSampler() {
    }

    /**
     * Any digits that do not fit in an int throw NumberFormatException and are recorded as 0
     * rather than aborting the refresh.
     */
    private int parseValue(String vmSize) {
        try {
            return Integer.parseInt(vmSize);
        } catch (NumberFormatException e) {
        }
        return 0;
    }
}
