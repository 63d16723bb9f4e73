/*
 * Keeps one session's crash context in memory and saves changes to disk through CrashFileStore on
 * the TaskRunner. The context is a plain and a custom key/value map, breadcrumbs, a shared user id
 * and message record, device metadata and an exception list. Each AtomicMarkableReference uses its
 * mark as a "changed since last save" flag. Setters change the value and set the mark while
 * holding a lock on that reference, then submit a persist task that clears the mark and saves
 * outside the lock. create restores a session's saved state, and startSession writes the current
 * state under a new session id at once.
 */
package com.aliyun.emas.apm.crash;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aliyun.emas.apm.crash.internal.persistence.FileStore;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

public class CrashMetadataCache {
    private final CrashFileStore storage;
    private final TaskRunner executor;

    /**
     * Not final because startSession replaces it; queued persist tasks and key flushes read it
     * when they run, not when they were queued.
     */
    private String sessionId;

    /**
     * Mark true means the value has changed since it was last passed to storage; persistMetadata
     * clears it.
     */
    private final AtomicMarkableReference<ErrorInfo> metadataRef;

    /**
     * Raw List kept as given; the mark works the same way as for metadataRef and is cleared by
     * persistExceptions.
     */
    private final AtomicMarkableReference<List> exceptionsRef;

    /**
     * Built with custom=false and flushed through saveKeys(..., false); setCustomKey and
     * setCustomKeys write here.
     */
    private final KeyValueCache keyCache;

    /**
     * Built with custom=true and flushed through saveKeys(..., true); setInternalKey writes here.
     */
    private final KeyValueCache customKeyCache;

    private final BreadcrumbQueue breadcrumbs;

    /**
     * One SessionMessage carries both the user id and the last log message, so log and setUserId
     * share one lock and one save path.
     */
    private final AtomicMarkableReference<SessionMessage> userIdRef;

    /**
     * Starts with empty caches and cleared marks and reads nothing from disk; use create to
     * restore a saved session.
     */
    public CrashMetadataCache(@NonNull String sessionId,
                              @NonNull FileStore fileStore,
                              @NonNull TaskRunner executor) {
        this.keyCache = new KeyValueCache(false);
        this.customKeyCache = new KeyValueCache(true);
        this.breadcrumbs = new BreadcrumbQueue(128);
        this.userIdRef = new AtomicMarkableReference<>(null, false);
        this.metadataRef = new AtomicMarkableReference<>(null, false);
        this.exceptionsRef = new AtomicMarkableReference<>(null, false);
        this.sessionId = sessionId;
        this.storage = new CrashFileStore(fileStore);
        this.executor = executor;
    }

    @NonNull
    public static CrashMetadataCache create(@NonNull String sessionId,
                                            @NonNull FileStore fileStore,
                                            @NonNull TaskRunner executor) {
        final CrashFileStore source = new CrashFileStore(fileStore);

        CrashMetadataCache cache = new CrashMetadataCache(sessionId, fileStore, executor);
        // Loaded entries go straight into the BoundedMap, bypassing KeyValueCache.put, so nothing
        // is marked or flushed; this data is already on disk.
        cache.keyCache.cache.getReference().putAll(source.loadKeys(sessionId, false));
        cache.customKeyCache.cache.getReference().putAll(source.loadKeys(sessionId, true));
        // Mark false because these values were just read from storage and need no save.
        cache.userIdRef.set(source.loadUserId(sessionId), false);
        cache.metadataRef.set(source.loadMetadata(sessionId), false);
        cache.exceptionsRef.set(source.loadExceptions(sessionId), false);

        cache.breadcrumbs.addAll(source.loadBreadcrumbs(sessionId));

        return cache;
    }

    @Nullable
    public ErrorInfo getMetadata() {
        return metadataRef.getReference();
    }

    @Nullable
    public SessionMessage getUserId() {
        return userIdRef.getReference();
    }

    @NonNull
    public List getBreadcrumbs() {
        return breadcrumbs.snapshot();
    }

    @Nullable
    public List getExceptions() {
        return exceptionsRef.getReference();
    }

    @NonNull
    public Map<String, String> getCustomKeys() {
        return customKeyCache.snapshot();
    }

    @NonNull
    public Map<String, String> getKeys() {
        return keyCache.snapshot();
    }


    /**
     * Returns false when the map's put reports no change, and in that case no flush is scheduled.
     */
    public boolean setCustomKey(@NonNull String key, @NonNull String value) {
        return this.keyCache.put(key, value);
    }

    public void setCustomKeys(@NonNull Map<String, String> keysAndValues) {
        this.keyCache.putAll(keysAndValues);
    }

    public boolean setInternalKey(@NonNull String key, @NonNull String value) {
        return this.customKeyCache.put(key, value);
    }

    /**
     * Changes only the message of the shared record and keeps its user id. Example: log("a")
     * twice; the second call finds an equal truncated value and returns before queueing any save.
     */
    public void log(@Nullable String message) {
        // Compares and stores the truncated value
        String truncated = BoundedMap.truncate(message, 1024);
        synchronized (userIdRef) {
            SessionMessage current = userIdRef.getReference();
            if (StringUtils.isSameValue(truncated, current != null ? current.getMessage() : null)) {
                return;
            }
            if (current == null)
                current = new SessionMessage();
            current.setMessage(truncated);
            userIdRef.set(current, true);
        }

        // Submitted after the lock is released. If several calls each queue a task, the first task
        // saves the latest value and clears the mark, and the later ones find the mark false and
        // do nothing.
        executor.submit(() -> {
            persistUserId();
            return null;
        });
    }

    /**
     * Same path as log, except that it changes the user id and keeps the message.
     */
    public void setUserId(@Nullable String userId) {
        String truncated = BoundedMap.truncate(userId, 1024);
        synchronized (userIdRef) {
            SessionMessage current = userIdRef.getReference();
            if (StringUtils.isSameValue(truncated, current != null ? current.getUserId() : null)) {
                return;
            }
            if (current == null)
                current = new SessionMessage();
            current.setUserId(truncated);
            userIdRef.set(current, true);
        }

        executor.submit(() -> {
            persistUserId();
            return null;
        });
    }

    /**
     * When nothing is stored, null and an empty list count as the same, so both return without
     * marking. Otherwise equals decides. Example: stored [e1] and new [e1] means no save, while
     * new null marks the reference and saves null.
     */
    public void setExceptions(@Nullable List exceptions) {
        synchronized (exceptionsRef) {
            List current = getExceptions();
            if (current == null || current.isEmpty()) {
                if (exceptions == null || exceptions.isEmpty()) return;
            } else {
                if (current.equals(exceptions)) return;
            }
            exceptionsRef.set(exceptions, true);
        }

        executor.submit(() -> {
            persistExceptions();
            return null;
        });
    }

    /**
     * Same change check as setExceptions, but with null only. Replacing a stored value with null
     * is marked and saved.
     */
    public void setMetadata(@Nullable ErrorInfo metadata) {
        synchronized (metadataRef) {
            ErrorInfo current = metadataRef.getReference();
            if (current == null) {
                if (metadata == null) return;
            } else {
                if (current.equals(metadata)) return;
            }
            metadataRef.set(metadata, true);
        }

        executor.submit(() -> {
            persistMetadata();
            return null;
        });
    }

    /**
     * The mark is read and cleared under the lock. A setter that runs afterwards marks the
     * reference again and queues its own task, so its change is not lost. Disk I/O happens outside
     * the lock so setters are not blocked.
     */
    private void persistUserId() {
        boolean marked = false;
        SessionMessage userId = null;
        synchronized (userIdRef) {
            if (userIdRef.isMarked()) {
                marked = true;
                userId = getUserId();
                userIdRef.set(userId, false);
            }
        }

        if (marked) {
            this.storage.saveUserId(sessionId, userId);
        }
    }

    /**
     * Same read-and-clear pattern as persistUserId, applied to metadata.
     */
    private void persistMetadata() {
        boolean marked = false;
        ErrorInfo metadata = null;
        synchronized (metadataRef) {
            if (metadataRef.isMarked()) {
                marked = true;
                metadata = getMetadata();
                metadataRef.set(metadata, false);
            }
        }

        if (marked) {
            this.storage.saveMetadata(sessionId, metadata);
        }
    }

    /**
     * Same read-and-clear pattern, applied to the exception list.
     */
    private void persistExceptions() {
        boolean marked = false;
        List exceptions = null;
        synchronized (exceptionsRef) {
            if (exceptionsRef.isMarked()) {
                marked = true;
                exceptions = getExceptions();
                exceptionsRef.set(exceptions, false);
            }
        }

        if (marked) {
            this.storage.saveExceptions(sessionId, exceptions);
        }
    }

    /**
     * Writes straight to storage on the calling thread, not through the marks, so pending marks
     * stay as they are. Only the plain keyCache is copied; customKeyCache is not written here.
     */
    public void startSession(@NonNull Context context, @NonNull String sessionId) {
        synchronized (this.sessionId) {
            this.sessionId = sessionId;
            Map<String, String> keySnapshot = keyCache.snapshot();
            // Breadcrumbs are taken with drain, whereas the keys are taken with a snapshot.
            List breadcrumbs = this.breadcrumbs.drain();

            SessionMessage userId = getUserId();
            if (userId != null) {
                this.storage.saveUserId(sessionId, getUserId());
            }

            if (!keySnapshot.isEmpty()) {
                this.storage.saveKeys(sessionId, keySnapshot);
            }

            if (!breadcrumbs.isEmpty()) {
                this.storage.saveBreadcrumbs(sessionId, breadcrumbs);
            }

            if (getMetadata() != null) {
                this.storage.saveMetadata(sessionId, getMetadata());
            } else {
                // With no metadata set, a record is built from DeviceInfo2 and saved only if the
                // id or the model is non-empty. It is not stored in metadataRef.
                String deviceId = DeviceInfo2.getDeviceId(context);
                String deviceModel = DeviceInfo2.getDeviceModel(context);
                if (!TextUtils.isEmpty(deviceId) || !TextUtils.isEmpty(deviceModel)) {
                    ErrorInfo metadata = new ErrorInfo();
                    metadata.setDeviceId(deviceId);
                    metadata.setDeviceModel(deviceModel);
                    this.storage.saveMetadata(sessionId, metadata);
                }
            }

            if (getExceptions() != null) {
                this.storage.saveExceptions(sessionId, getExceptions());
            }
        }
    }

    /**
     * Wraps a BoundedMap in a markable reference whose mark means "unsaved changes"; put, putAll
     * and flush all lock on this object.
     */
    private class KeyValueCache {
        final AtomicMarkableReference<BoundedMap> cache;
        private final boolean custom;
        private final AtomicReference<Callable<Void>> pendingFlush;

        public KeyValueCache(boolean custom) {
            this.pendingFlush = new AtomicReference<>(null);
            this.custom = custom;
            // The first BoundedMap argument is 64 for both kinds; the second is 8192 for custom
            // caches and 1024 for others.
            BoundedMap cache = new BoundedMap(64, custom ? 8192 : 1024);
            this.cache = new AtomicMarkableReference<>(cache, false);
        }

        @NonNull
        public Map<String, String> snapshot() {
            return this.cache.getReference().snapshot();
        }

        public boolean put(@NonNull String key, @NonNull String value) {
            synchronized (this) {
                if (!this.cache.getReference().put(key, value))
                    return false;
                this.cache.set(this.cache.getReference(), true);
            }

            scheduleFlush();
            return true;
        }

        public void putAll(@NonNull Map<String, String> values) {
            synchronized (this) {
                // Marks the cache even when values is empty, so the flush then saves an unchanged
                // snapshot.
                this.cache.getReference().putAll(values);
                this.cache.set(this.cache.getReference(), true);
            }

            scheduleFlush();
        }

        // Only one flush task is queued at a time
        private void scheduleFlush() {
            // The task clears pendingFlush before flushing, so a put that arrives while a flush is
            // running queues a new task. Example: put A queues T1; put B comes before T1 runs,
            // sees the slot taken and queues nothing; T1 then saves both.
            Callable<Void> putRunnable = () -> {
                pendingFlush.set(null);
                flush();
                return null;
            };

            if (pendingFlush.compareAndSet(null, putRunnable)) {
                executor.submit(putRunnable);
            }
        }

        /**
         * Snapshots and clears the mark under the lock, then saves outside it using the sessionId
         * and custom flag current at that moment.
         */
        private void flush() {
            boolean marked = false;
            Map<String, String> snapshot = null;
            synchronized (this) {
                marked = this.cache.isMarked();
                if (marked) {
                    snapshot = this.cache.getReference().snapshot();
                    this.cache.set(this.cache.getReference(), false);
                }
            }

            if (snapshot != null) {
                storage.saveKeys(sessionId, snapshot, custom);
            }
        }

    }
}
