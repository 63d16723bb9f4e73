/*
 * Builds a JSON breakdown of this process's memory from Debug.MemoryInfo, one object per category
 * mapping metric names to values. A static schema, picked once by SDK level, fixes the category
 * names, the metric names and how many leading categories count as heaps. Each getMemInfoJson call
 * reallocates the value arrays, reads public and reflectively found fields into Dalvik, native and
 * other rows, derives totals, then splits the hidden per-category array into named entries plus an
 * Unknown remainder. A value of -1 marks a metric the device lacks and is left out of the JSON.
 * The instance fields are overwritten on every call, so one instance must not be used by two
 * threads at once.
 */
package com.aliyun.emas.apm.util;

import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemInfoUtils {


    /**
     * Number of metrics per category, copied from the schema on each collection.
     */
    private int keyCount;
    /**
     * Count of leading categories whose values are subtracted from "other" to get Unknown; it is
     * static, though set on every call.
     */
    private static int heapCount;

    /**
     * The Dalvik, native, other and total rows each hold one value per schema key, indexed like
     * schema.keyNames.
     */
    private int[] dalvikValues;
    private int[] nativeValues;
    private int[] otherValues;
    private int[] unknownValues;
    private int[] totalValues;
    /**
     * Flat per-category array from the hidden otherStats field, laid out category-major: category
     * i, key j sits at i * keyCount + j. It is empty when the field can't be read.
     */
    private int[] otherStats;


    /**
     * Fresh zeroed arrays on every call, so values from an earlier collection never leak into this
     * one; otherStats is replaced later in readMemoryInfo.
     */
    private void initValues() {
        heapCount = schema.heapCount;
        keyCount = schema.keyCount;
        dalvikValues = new int[keyCount];
        nativeValues = new int[keyCount];
        otherValues = new int[keyCount];
        unknownValues = new int[keyCount];
        totalValues = new int[keyCount];
    }

    /**
     * Guards against a schema with no keys or no categories, in which case collection is skipped.
     */
    private boolean isSchemaValid() {
        return schema != null && schema.keyNames.length != 0 && schema.categoryNames.length != 0;
    }

    private static void initSchema() {
        String[] catNames = new String[0];
        String[] keyNames = new String[0];
        int heaps = 0;

        // SDK R and later use the JIT category list, Q and P the Zygote list, earlier the Gfx list.
        // R and Q use the 9 Rss keys, P and earlier the 8 swapped keys. The first 17 categories are
        // the ones subtracted from "other" to form Unknown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            catNames = categoriesJit;
            keyNames = pssKeysRss;
            heaps = 17;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            catNames = categoriesZygote;
            keyNames = pssKeysRss;
            heaps = 17;
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            catNames = categoriesZygote;
            keyNames = pssKeysSwapped;
            heaps = 17;
        } else {
            catNames = categoriesGfx;
            keyNames = pssKeysSwapped;
            heaps = 17;
        }

        schema = new MemInfoSchema(catNames, keyNames, heaps);
    }

    /**
     * Assigned only by initSchema, which the static block below calls.
     */
    private static MemInfoSchema schema;

    private static final String[] categoriesBase = {
            "Dalvik Other",   // cat 0
            "Stack",          // cat 1
            "Cursor",         // cat 2
            "Ashmem",         // cat 3
            "Other dev",      // cat 4
            ".so mmap",       // cat 5
            ".jar mmap",      // cat 6
            ".apk mmap",      // cat 7
            ".ttf mmap",      // cat 8
            ".dex mmap",      // cat 9

            "code mmap",      // cat 10
            "image mmap",     // cat 11
            "Other mmap",     // cat 12
            "EGL mtrack",     // cat 13
            "GL mtrack",      // cat 14
            "Other mtrack",   // cat 15
            ".Heap",          // cat 16
            ".LOS",           // cat 17
            ".LinearAlloc",   // cat 18
            ".GC",            // cat 19
            ".JITCache",      // cat 20
    };

    /**
     * A category's position in this array is taken as its row in otherStats, so the order must
     * match that layout.
     */
    private static final String[] categoriesGfx = {
            "Dalvik Other",   // cat 0
            "Stack",          // cat 1
            "Cursor",         // cat 2
            "Ashmem",         // cat 3
            "Gfx dev",        // cat 4
            "Other dev",      // cat 5
            ".so mmap",       // cat 6
            ".jar mmap",      // cat 7
            ".apk mmap",      // cat 8
            ".ttf mmap",      // cat 9
            ".dex mmap",      // cat 10
            ".oat mmap",      // cat 11
            ".art mmap",      // cat 12
            "Other mmap",     // cat 13
            "EGL mtrack",     // cat 14
            "GL mtrack",      // cat 15
            "Other mtrack",   // cat 16
            ".Heap",          // cat 17
            ".LOS",           // cat 18
            ".LinearAlloc",   // cat 19
            ".GC",            // cat 20
            ".JITCache",      // cat 21
            ".Zygote",        // cat 22
            ".NonMoving",     // cat 23
            ".IndirectRef",   // cat 24
    };

    private static final String[] categoriesZygote = {
            "Dalvik Other",     // cat 0
            "Stack",            // cat 1
            "Cursor",           // cat 2
            "Ashmem",           // cat 3
            "Gfx dev",          // cat 4
            "Other dev",        // cat 5
            ".so mmap",         // cat 6
            ".jar mmap",        // cat 7
            ".apk mmap",        // cat 8
            ".ttf mmap",        // cat 9
            ".dex mmap",        // cat 10
            ".oat mmap",        // cat 11
            ".art mmap",        // cat 12
            "Other mmap",       // cat 13
            "EGL mtrack",       // cat 14
            "GL mtrack",        // cat 15
            "Other mtrack",     // cat 16
            ".Heap",            // cat 17
            ".LOS",             // cat 18
            ".Zygote",          // cat 19
            ".NonMoving",       // cat 20
            ".LinearAlloc",     // cat 21
            ".GC",              // cat 22
            ".JITCache",        // cat 23
            ".CompilerMetadata",// cat 24
            ".IndirectRef",     // cat 25
            ".Boot vdex",       // cat 26
            ".App dex",         // cat 27
            ".App vdex",        // cat 28
            ".App art",         // cat 29
            ".Boot art",        // cat 30
    };

    private static final String[] categoriesJit = {
            "Dalvik Other",   // cat 0
            "Stack",          // cat 1
            "Cursor",         // cat 2
            "Ashmem",         // cat 3
            "Gfx dev",        // cat 4
            "Other dev",      // cat 5
            ".so mmap",       // cat 6
            ".jar mmap",      // cat 7
            ".apk mmap",      // cat 8
            ".ttf mmap",      // cat 9
            ".dex mmap",      // cat 10
            ".oat mmap",      // cat 11
            ".art mmap",      // cat 12
            "Other mmap",     // cat 13
            "EGL mtrack",     // cat 14
            "GL mtrack",      // cat 15
            "Other mtrack",   // cat 16
            ".Heap",          // cat 17
            ".LOS",           // cat 18
            ".Zygote",        // cat 19
            ".NonMoving",     // cat 20
            ".LinearAlloc",   // cat 21
            ".GC",            // cat 22
            ".ZygoteJIT",     // cat 23
            ".AppJIT",        // cat 24
            ".CompilerMetadata", // cat 25
            ".IndirectRef",   // cat 26
            ".Boot vdex",     // cat 27
            ".App dex",       // cat 28
            ".App vdex",      // cat 29
            ".App art",       // cat 30
            ".Boot art",      // cat 31
    };

    // ====== Key 定义 ======
    private static final String[] pssKeys = {
            "Pss",
            "SwappablePss",
            "PrivateDirty",
            "SharedDirty",
            "PrivateClean",
            "SharedClean",
            "SwappedOut",
    };

    /**
     * The order defines each key's column in every value row and in otherStats.
     */
    private static final String[] pssKeysSwapped = {
            "Pss",
            "SwappablePss",
            "PrivateDirty",
            "SharedDirty",
            "PrivateClean",
            "SharedClean",
            "SwappedOut",
            "SwappedOutPss",
    };

    /**
     * Adds Rss as the third key, which shifts every later column by one compared with
     * pssKeysSwapped.
     */
    private static final String[] pssKeysRss = {
            "Pss",
            "SwappablePss",
            "Rss",
            "PrivateDirty",
            "SharedDirty",
            "PrivateClean",
            "SharedClean",
            "SwappedOut",
            "SwappedOutPss",
    };

    // runs after the name arrays above are assigned
    static {
        initSchema();
    }

    public JSONObject getMemInfoJson() {
        // Returns an empty object rather than null when there is nothing to collect.
        if (!isSchemaValid()) {
            Log.d("Apm", "MemInfoUtils: schema invalid, skip collection");
            return new JSONObject();
        }

        // getMemoryInfo fills the object for the calling process.
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);

        // initValues must run before readMemoryInfo, which writes into the arrays it allocates.
        initValues();
        readMemoryInfo(memoryInfo);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Native Heap", valuesToJson(nativeValues));
            jsonObject.put("Dalvik Heap", valuesToJson(dalvikValues));
            if (otherStats != null && otherStats.length > 0) {


                // Unknown starts as a copy of "other" and is reduced by each heap category; for
                // example, other Pss 5000 minus heap-category Pss totalling 4200 leaves Unknown
                // Pss 800.
                unknownValues = Arrays.copyOf(otherValues, otherValues.length);


                for (int i = 0; i < heapCount; i++) {
                    int[] stats = new int[keyCount];
                    for (int j = 0; j < keyCount; j++) {
                        // This is row i of the flat array: with 9 keys, category 2, key 3 is at 2
                        // * 9 + 3 = 21.
                        stats[j] = otherStats[i * keyCount + j];

                        // A -1 in other means the metric is missing, so Unknown stays -1 and is
                        // later omitted instead of turning into a negative value.
                        if (unknownValues[j] != -1) {
                            unknownValues[j] -= stats[j];
                        }
                    }
                    jsonObject.put(schema.categoryName(i), valuesToJson(stats));
                }
                jsonObject.put("Unknown", valuesToJson(unknownValues));
            }
            jsonObject.put("Total", valuesToJson(totalValues));

            if (otherStats != null && otherStats.length > 0) {
                // The remaining categories, from heapCount onward, are emitted as they are and do
                // not affect Unknown.
                for (int i = heapCount; i < schema.categoryCount; i++) {
                    int[] stats = new int[keyCount];
                    for (int j = 0; j < keyCount; j++) {
                        stats[j] = otherStats[i * keyCount + j];
                    }
                    jsonObject.put(schema.categoryName(i), valuesToJson(stats));
                }
            }


            return jsonObject;
        } catch (Exception e) {
            return new JSONObject();
        }
    }


    private void readMemoryInfo(Debug.MemoryInfo memoryInfo) {
        for (int i = 0; i < keyCount; i++) {
            // Pss, PrivateDirty and SharedDirty are read from public fields; every other key is
            // looked up by name.
            if (TextUtils.equals(schema.keyNames[i], "Pss")) {
                dalvikValues[i] = memoryInfo.dalvikPss;
                nativeValues[i] = memoryInfo.nativePss;
                otherValues[i] = memoryInfo.otherPss;
            } else if (TextUtils.equals(schema.keyNames[i], "PrivateDirty")) {
                dalvikValues[i] = memoryInfo.dalvikPrivateDirty;
                nativeValues[i] = memoryInfo.nativePrivateDirty;
                otherValues[i] = memoryInfo.otherPrivateDirty;
            } else if (TextUtils.equals(schema.keyNames[i], "SharedDirty")) {
                dalvikValues[i] = memoryInfo.dalvikSharedDirty;
                nativeValues[i] = memoryInfo.nativeSharedDirty;
                otherValues[i] = memoryInfo.otherSharedDirty;
            } else {
                // The field name is the prefix plus the key, so "dalvik" + "SwappablePss" gives
                // dalvikSwappablePss; a missing field yields -1.
                dalvikValues[i] = getMemInfoField("dalvik" + schema.keyNames[i], memoryInfo);
                nativeValues[i] = getMemInfoField("native" + schema.keyNames[i], memoryInfo);
                otherValues[i] = getMemInfoField("other" + schema.keyNames[i], memoryInfo);
            }
        }

        for (int i = 0; i < keyCount; i++) {
            if (TextUtils.equals(schema.keyNames[i], "Pss")) {
                // Total Pss adds swapped-out Pss when the schema has that key, counting a missing
                // group as 0: Dalvik 1000, native 2000 and other 500, with swapped 10, 0 and -1,
                // give 3510.
                int swapIndex = schema.indexOfKey("SwappedOutPss");
                if (swapIndex != -1) {
                    int dalvikSwapped = dalvikValues[swapIndex] != -1 ? dalvikValues[swapIndex] : 0;
                    int nativeSwapped = nativeValues[swapIndex] != -1 ? nativeValues[swapIndex] : 0;
                    int otherSwapped = otherValues[swapIndex] != -1 ? otherValues[swapIndex] : 0;
                    totalValues[i] = dalvikValues[i] + nativeValues[i] + otherValues[i] + dalvikSwapped + nativeSwapped + otherSwapped;
                } else {
                    totalValues[i] = dalvikValues[i] + nativeValues[i] + otherValues[i];
                }

            } else {
                // For any other key the total only makes sense if all three parts exist, so one
                // missing part makes the total -1.
                if (dalvikValues[i] == -1 || nativeValues[i] == -1 || otherValues[i] == -1) {
                    totalValues[i] = -1;
                } else {
                    totalValues[i] = dalvikValues[i] + nativeValues[i] + otherValues[i];
                }

            }
        }

        try {
            // If the field is absent or can't be read, the empty array makes getMemInfoJson skip
            // the per-category entries; a null value skips them too.
            Field field = memoryInfo.getClass().getDeclaredField("otherStats");
            field.setAccessible(true);
            otherStats = (int[]) field.get(memoryInfo);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            otherStats = new int[0];
        }
    }


    /**
     * Returns -1 when the field doesn't exist on this platform level or can't be read, which is
     * the same marker valuesToJson drops.
     */
    private int getMemInfoField(String fieldName, Debug.MemoryInfo memoryInfo) {
        try {
            Field field = Debug.MemoryInfo.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.getInt(memoryInfo);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return -1;
        }
    }

    /**
     * Derived counts plus a name-to-column index for one category list and one key list.
     */
    private static class MemInfoSchema {
        private String[] categoryNames;
        private String[] keyNames;
        private int heapCount;
        private int otherCount;
        private int categoryCount;
        private int keyCount;
        private Map keyIndex;

        private MemInfoSchema(String[] categoryNames, String[] keyNames, int heapCount) {
            this.categoryNames = categoryNames;
            this.keyNames = keyNames;
            this.heapCount = heapCount;
            this.categoryCount = categoryNames.length;
            this.otherCount = categoryCount - heapCount;
            this.keyCount = keyNames.length;
            this.keyIndex = new HashMap();
            for (int i = 0; i < this.keyCount; i++) {
                keyIndex.put(keyNames[i], i);
            }
        }

        private int indexOfKey(String key) {
            Integer value = (Integer) keyIndex.get(key);
            if (value != null) return value;
            return -1;
        }

        /**
         * An out-of-range index or a null entry gives "???", so every index still produces a named
         * entry.
         */
        private String categoryName(int index) {
            if (index >= 0 && index < categoryCount && categoryNames[index] != null) {
                return categoryNames[index];
            }
            return "???";
        }
    }

    /**
     * Walks the keys in schema order, so memStats needs at least keyNames.length entries; -1
     * values are skipped, so a row with every metric missing becomes an empty object.
     */
    private JSONObject valuesToJson(int[] memStats) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (int j = 0; j < schema.keyNames.length; j++) {
            String key = schema.keyNames[j];
            int value = memStats[j];
            if (value != -1) {
                jsonObject.put(key, value);
            }
        }
        return jsonObject;
    }


}
