/*
 * Describes one crash analysis report as a tree of abstract value types, where each type has
 * abstract getters and a Builder whose concrete class comes from its static builder() factory. The
 * top-level report carries identity, timing, sdk, device, app, network and user fields, plus a
 * Session payload. The Session holds a list of Events, and each Event bundles application state,
 * execution details (exception, threads, ANR, lag, native files, exit info), per-event device
 * readings, memory, file descriptors and rollouts. The Firebase Encodable annotations mark this
 * tree for generated encoders: Ignore drops a getter from the output and Field renames it. Changes
 * go through with* methods that take a builder from toBuilder(), replace one part and build the
 * result, and payload changes are delegated to package-private Session helpers.
 */
package com.aliyun.emas.apm.crash.internal.model;

import android.text.TextUtils;

import com.google.firebase.encoders.annotations.Encodable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.charset.Charset;
import java.util.List;

@Encodable
public abstract class CrashAnalysisReport {
    /**
     * Kinds a report can be labeled with. The base getType below always yields JAVA, so another
     * constant can only come from a subclass that overrides getType, which is not final.
     */
    public enum Type {

        INCOMPLETE,

        /**
         * The crash analysis report corresponds to a Java crash.
         */
        JAVA,

        /**
         * The crash analysis report corresponds to a native crash.
         */
        NATIVE
    }

    /**
     * Marker annotation with SOURCE retention, so the compiler drops it: it has no effect at run
     * time or on encoding, and it declares no elements.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Architecture {}

    /**
     * One charset shared by both directions of the identifier conversion, getIdentifierUtf8Bytes
     * and setIdentifierFromUtf8Bytes, so bytes produced by one decode back to the same string in
     * the other. Charset.forName runs once, when the class is initialized.
     */
    private final static Charset utf8Charset = Charset.forName("UTF-8");

    public abstract String getEventId();

    public abstract String getProtocolVersion();

    /**
     * Event, client and launch times are boxed Long, so each may be null, unlike primitive fields
     * such as Session.getStartedAt. The withTime methods fill the first two from primitive longs
     * by autoboxing.
     */
    public abstract Long getEventTime();

    public abstract Long getClientTime();

    public abstract Long getLaunchTime();

    public abstract String getUtdid();

    public abstract String getUuid();

    public abstract String getPlatform();

    public abstract Sdk getSdk();

    public abstract Device getDevice();

    public abstract App getApp();

    public abstract Network getNetwork();

    public abstract String getSessionId();

    public abstract User getUser();

    /**
     * Primitive double, so unlike the boxed times it can never be null.
     */
    public abstract double getSampleRate();

    /**
     * The session payload is the only route to events and logs. withEvents throws when it is null,
     * while withSessionEndFields then simply leaves it unset.
     */
    public abstract Session getPayload();

    /**
     * Id and nick pair set by withUser. Application.getUser inside an event resolves to this same
     * top-level type, because the simple name User is looked up through the enclosing classes.
     */
    public abstract static class User {
        public abstract String getId();

        public abstract String getNick();

        /**
         * Each abstract value class in this file exposes a static builder() like this one, which
         * returns a new builder of the matching Impl class, so callers never name the concrete
         * types.
         */
        public static Builder builder() {
            return new UserImpl.Builder();
        }

        public abstract static class Builder {
            public abstract Builder setId(String id);

            public abstract Builder setNick(String nick);

            public abstract User build();
        }
    }

    /**
     * Carrier and access strings set by withNetwork. Each event's Application also returns this
     * type from getNetwork.
     */
    public abstract static class Network {
        public abstract String getCarrier();

        public abstract String getAccess();

        public static Builder builder() {
            return new NetworkImpl.Builder();
        }

        public abstract static class Builder {
            public abstract Builder setCarrier(String carrier);

            public abstract Builder setAccess(String access);

            public abstract Network build();
        }
    }

    /**
     * Payload for one session: start time, optional end time, crash flag, events, identifier and
     * log. Its with* helpers are package-private and are reached through the report-level methods
     * of the same purpose.
     */
    public abstract static class Session {

        public abstract long getStartedAt();

        /**
         * Boxed Long, so it may be null. withSessionEnd sets it together with the crashed flag.
         */
        public abstract Long getEndedAt();

        public abstract boolean isCrashed();

        public abstract List<Event> getEvents();

        /**
         * Excluded from encoding by Encodable.Ignore; the identifier goes out through
         * getIdentifierUtf8Bytes instead.
         */
        @Encodable.Ignore
        public abstract String getIdentifier();

        /**
         * Encoded under the field name identifier, so the output carries UTF-8 bytes in place of
         * the string. For example, a four-character ASCII identifier yields a four-byte array,
         * while any character outside ASCII takes two to four bytes.
         */
        @Encodable.Field(name = "identifier")
        public byte[] getIdentifierUtf8Bytes() {
            return getIdentifier().getBytes(utf8Charset);
        }

        public abstract Log getLog();

        /**
         * Supplies the builder that withEvents, withSessionEnd and withLog start from before
         * changing the fields they set.
         */
        public abstract Builder toBuilder();

        public static Builder builder() {
            // Session builders start with crashed set to false, so a session built without
            // setCrashed reports false. withSessionEnd is where the flag can change.
            return new SessionImpl.Builder().setCrashed(false);
        }

        public abstract static class Builder {
            public abstract Builder setStartedAt(long startedAt);

            public abstract Builder setEndedAt(Long endedAt);

            public abstract Builder setCrashed(boolean crashed);

            public abstract Builder setEvents(List<Event> events);

            public abstract Builder setIdentifier(String identifier);

            public abstract Builder setLog(Log log);

            public abstract Session build();

            /**
             * Inverse of getIdentifierUtf8Bytes: decodes the bytes with the same UTF-8 charset and
             * stores the result as the identifier. String's charset constructor replaces malformed
             * byte sequences rather than throwing.
             */
            public Builder setIdentifierFromUtf8Bytes(byte[] bytes) {
                return setIdentifier(new String(bytes, utf8Charset));
            }
        }

        /**
         * Called by the report's withEvents after it has checked that a session exists. The given
         * list is set as the events, replacing the old list rather than appending to it.
         */
        Session withEvents(List<Event> events) {
            return toBuilder().setEvents(events).build();
        }


        /**
         * Sets endedAt and crashed on a single builder and builds once, so the returned session
         * carries both changes together. endedAt is autoboxed into the Long setter.
         */
        Session withSessionEnd(long endedAt, boolean crashed) {
            Builder builder = toBuilder();
            builder.setEndedAt(endedAt);
            builder.setCrashed(crashed);
            return builder.build();
        }

        /**
         * Sets the session log. The report's withLog skips this call for a null or empty string.
         */
        Session withLog(Log log) {
            return toBuilder().setLog(log).build();
        }

        /**
         * Wraps a single log text. In this file, only the report-level withLog creates one.
         */
        public static abstract class Log {
            public abstract String getContent();

            public static Builder builder() {
                return new LogImpl.Builder();
            }

            public static abstract class Builder {
                public abstract Builder setContent(String content);

                public abstract Log build();
            }
        }

        /**
         * One captured occurrence within a session. It bundles app state, device readings, raw
         * maps and logcat bytes, open file descriptors, memory and rollout assignments, under a
         * type, a status and a timestamp.
         */
        public static abstract class Event {
            public abstract Application getApp();

            public abstract Device getDevice();

            public abstract String getType();

            public abstract String getStatus();

            public abstract long getTimestamp();

            /**
             * Maps and logcat are held as byte arrays, not strings, so no charset is applied to
             * them here.
             */
            public abstract byte[] getMaps();

            public abstract byte[] getLogcat();

            public abstract List<FileDescriptor> getFileDescriptor();

            public abstract Memory getMemory();

            public abstract RolloutsState getRollouts();

            public abstract Builder toBuilder();

            public static Builder builder() {
                return new EventImpl.Builder();
            }

            public static abstract class Builder {

                public abstract Builder setApp(Application app);

                public abstract Builder setDevice(Device device);

                public abstract Builder setType(String type);

                public abstract Builder setStatus(String status);

                public abstract Builder setTimestamp(long timestamp);

                public abstract Builder setMaps(byte[] maps);

                public abstract Builder setLogcat(byte[] logcat);

                public abstract Builder setFileDescriptor(List<FileDescriptor> fds);

                public abstract Builder setMemory(Memory memory);

                public abstract Builder setRollouts(RolloutsState rollouts);

                public abstract Event build();
            }

            /**
             * Per-event readings, distinct from the report-level Device. Inside Event the simple
             * name Device resolves to this class, so Event.getDevice returns these readings rather
             * than the hardware description.
             */
            public static abstract class Device {

                /**
                 * Boxed Double, so the battery level may be null, while the other readings here
                 * are primitives and always hold a value.
                 */
                public abstract Double getBatteryLevel();

                public abstract int getBatteryVelocity();

                public abstract boolean isProximityOn();

                public abstract int getOrientation();

                public abstract long getRamUsed();

                public abstract long getDiskUsed();

                public static Builder builder() {
                    return new EventDeviceImpl.Builder();
                }

                public static abstract class Builder {
                    public abstract Builder setBatteryLevel(Double level);

                    public abstract Builder setBatteryVelocity(int velocity);

                    public abstract Builder setProximityOn(boolean proximityOn);

                    public abstract Builder setOrientation(int orientation);

                    public abstract Builder setRamUsed(long ramUsed);

                    public abstract Builder setDiskUsed(long diskUsed);

                    public abstract Device build();
                }
            }

            /**
             * Per-event app state. getUser and getNetwork return the top-level User and Network
             * types, and Execution holds the crash details.
             */
            public static abstract class Application {

                public abstract User getUser();

                public abstract Execution getExecution();

                /**
                 * Custom attributes and internal keys share the CustomAttribute key/value type but
                 * are kept in two separate lists.
                 */
                public abstract List<CustomAttribute> getCustomAttributes();

                public abstract List<CustomAttribute> getInternalKeys();

                public abstract List<Controller> getControllers();

                public abstract Network getNetwork();

                public abstract int getUiOrientation();

                /**
                 * One ProcessDetails for the current process, plus a list covering the app's
                 * processes.
                 */
                public abstract ProcessDetails getCurrentProcessDetails();

                public abstract List<ProcessDetails> getAppProcessDetails();

                /**
                 * Boxed Boolean, so background may be null as well as true or false.
                 */
                public abstract Boolean getBackground();

                public abstract Builder toBuilder();

                public static Builder builder() {
                    return new ApplicationImpl.Builder();
                }

                public abstract static class Builder {
                    public abstract Builder setUser(User user);

                    public abstract Builder setExecution(Execution execution);

                    public abstract Builder setCustomAttributes(List<CustomAttribute> keysAndValues);

                    public abstract Builder setInternalKeys(List<CustomAttribute> internalKeys);

                    public abstract Builder setControllers(List<Controller> controllers);

                    public abstract Builder setNetwork(Network network);

                    public abstract Builder setUiOrientation(int uiOrientation);

                    public abstract Builder setCurrentProcessDetails(ProcessDetails processDetails);

                    public abstract Builder setAppProcessDetails(List<ProcessDetails> processDetailsList);

                    public abstract Builder setBackground(Boolean background);

                    public abstract Application build();
                }

                /**
                 * A named event with a timestamp. Application keeps these records as a list.
                 */
                public abstract static class Controller {
                    public abstract String getName();

                    public abstract String getEvent();

                    public abstract long getTimestamp();

                    public static Builder builder() {
                        return new ControllerImpl.Builder();
                    }

                    public abstract static class Builder {
                        public abstract Builder setName(String name);

                        public abstract Builder setEvent(String event);

                        public abstract Builder setTimestamp(long timestamp);

                        public abstract Controller build();
                    }
                }

                /**
                 * Describes one process by name, pid, importance and whether it is the default
                 * process.
                 */
                public static abstract class ProcessDetails {
                    public abstract boolean isDefaultProcess();

                    public abstract String getProcessName();

                    public abstract int getPid();

                    public abstract int getImportance();

                    public static Builder builder() {
                        return new ProcessDetailsImpl.Builder();
                    }

                    public static abstract class Builder {
                        public abstract Builder setDefaultProcess(boolean defaultProcess);

                        public abstract Builder setProcessName(String processName);

                        public abstract Builder setPid(int pid);

                        public abstract Builder setImportance(int importance);

                        public abstract ProcessDetails build();
                    }
                }

                /**
                 * Groups the crash payloads for an event. Inside this class the names Exception
                 * and Thread refer to the nested classes below and shadow java.lang.Exception and
                 * java.lang.Thread.
                 */
                public static abstract class Execution {
                    public abstract Exception getException();

                    public abstract List<Thread> getThreads();

                    public abstract AnrPayload getAnrPayload();

                    public abstract LagPayload getLagPayload();

                    /**
                     * FilesPayload, AnrPayload and ApplicationExitInfo are declared at the
                     * report's top level and are reached here by their simple names.
                     */
                    public abstract FilesPayload getNdkPayload();

                    public abstract ApplicationExitInfo getAppExitInfo();

                    public static Builder builder() {
                        return new ExecutionImpl.Builder();
                    }

                    public static abstract class Builder {
                        public abstract Builder setException(Exception exception);

                        public abstract Builder setThreads(List<Thread> threads);

                        public abstract Builder setAnrPayload(AnrPayload anrPayload);

                        public abstract Builder setLagPayload(LagPayload lagPayload);

                        public abstract Builder setNdkPayload(FilesPayload ndkPayload);

                        public abstract Builder setAppExitInfo(ApplicationExitInfo applicationExitInfo);

                        public abstract Execution build();
                    }

                    /**
                     * Lag record with interval, threshold, cost and threadCost as plain longs; no
                     * units are fixed in this code. The sampled stacks form a tree.
                     */
                    public static abstract class LagPayload {
                        public abstract long getInterval();

                        public abstract List<Stack> getStacks();

                        public abstract long getThreshold();

                        public abstract long getCost();

                        public abstract long getThreadCost();

                        public static Builder builder() {
                            return new LagPayloadImpl.Builder();
                        }

                        public static abstract class Builder {
                            public abstract Builder setStacks(List<Stack> stacks);

                            public abstract Builder setInterval(long interval);

                            public abstract Builder setThreshold(long threshold);

                            public abstract Builder setCost(long cost);

                            public abstract Builder setThreadCost(long threadCost);

                            public abstract LagPayload build();

                        }

                        /**
                         * Tree node holding the frames at this level, the child stacks beneath it
                         * and a count. getSubStacks refers back to Stack, so nesting depth is
                         * limited only by the data.
                         */
                        public static abstract class Stack {

                            public abstract List<Thread.Frame> getFrames();

                            public abstract List<Stack> getSubStacks();

                            public abstract long getCount();

                            public static Builder builder() {
                                return new StackImpl.Builder();
                            }

                            public static abstract class Builder {

                                public abstract Builder setFrames(List<Thread.Frame> frames);

                                public abstract Builder setSubStacks(List<Stack> subStacks);

                                public abstract Builder setCount(long count);

                                public abstract Stack build();
                            }
                        }
                    }


                    /**
                     * Exception record whose frames reuse Thread.Frame. getCausedBy returns
                     * another record of this same type, so a cause chain is a linked series of
                     * these objects.
                     */
                    public static abstract class Exception {
                        public abstract String getLanguage();

                        public abstract String getType();

                        public abstract String getReason();

                        public abstract List<Thread.Frame> getFrames();

                        /**
                         * overflowCount is a plain int kept alongside the frame list; nothing in
                         * this file ties it to the size of that list.
                         */
                        public abstract int getOverflowCount();

                        public abstract Exception getCausedBy();

                        /**
                         * custom, quitApp and urgent are primitive booleans, so each always reads
                         * as true or false, never null.
                         */
                        public abstract boolean getCustom();

                        public abstract boolean getQuitApp();

                        public abstract boolean getUrgent();

                        /**
                         * The fully qualified return type names the same Builder that is declared
                         * just below.
                         */
                        public static CrashAnalysisReport.Session.Event.Application.Execution.Exception.Builder builder() {
                            return new ExceptionImpl.Builder();
                        }

                        public static abstract class Builder {
                            public abstract Builder setLanguage(String language);

                            public abstract Builder setType(String type);

                            public abstract Builder setReason(String reason);

                            public abstract Builder setFrames(List<Thread.Frame> frames);

                            public abstract Builder setOverflowCount(int overflowCount);

                            public abstract Builder setCausedBy(Exception causedBy);

                            public abstract Builder setCustom(boolean custom);

                            public abstract Builder setQuitApp(boolean quitApp);

                            public abstract Builder setUrgent(boolean urgent);

                            public abstract Exception build();
                        }
                    }


                    /**
                     * Snapshot of one thread by name, importance and frames. Its nested Frame is
                     * the stack-frame type shared by threads, exceptions and lag stacks.
                     */
                    public static abstract class Thread {
                        public abstract String getName();

                        public abstract int getImportance();

                        public abstract List<Frame> getFrames();

                        public static Builder builder() {
                            return new ThreadImpl.Builder();
                        }

                        public static abstract class Builder {
                            public abstract Builder setName(String name);

                            public abstract Builder setImportance(int importance);

                            public abstract Builder setFrames(List<Frame> frames);

                            public abstract Thread build();
                        }

                        /**
                         * One stack frame. pc and offset are longs; symbol, file and library are
                         * strings.
                         */
                        public static abstract class Frame {
                            public abstract long getPc();

                            public abstract String getSymbol();

                            public abstract String getFile();

                            public abstract long getOffset();

                            public abstract String getLibrary();

                            public abstract int getImportance();

                            public static Builder builder() {
                                return new FrameImpl.Builder();
                            }

                            public static abstract class Builder {
                                public abstract Builder setPc(long pc);

                                public abstract Builder setSymbol(String symbol);

                                public abstract Builder setFile(String file);

                                public abstract Builder setOffset(long offset);

                                public abstract Builder setLibrary(String library);

                                public abstract Builder setImportance(int importance);

                                public abstract Frame build();
                            }
                        }

                    }
                }
            }

            /**
             * One open descriptor as a name and target pair. Event keeps a list of them under
             * getFileDescriptor.
             */
            public static abstract class FileDescriptor {
                public abstract String getTarget();

                public abstract String getName();

                public static Builder builder() {
                    return new FileDescriptorImpl.Builder();
                }

                public static abstract class Builder {
                    public abstract Builder setTarget(String target);

                    public abstract Builder setName(String name);

                    public abstract FileDescriptor build();
                }

            }

            /**
             * Memory snapshot with total, Dalvik, native and other figures held as ints, which
             * caps each value at Integer.MAX_VALUE, plus two free-form strings.
             */
            public static abstract class Memory {

                public abstract int getTotalPss();

                public abstract int getTotalSwappablePss();

                public abstract int getTotalSharedDirty();

                public abstract int getTotalPrivateDirty();

                public abstract int getTotalSharedClean();

                public abstract int getTotalPrivateClean();

                public abstract int getDalvikPss();

                public abstract int getDalvikPrivateDirty();

                public abstract int getDalvikSharedDirty();

                public abstract int getNativePss();

                public abstract int getNativePrivateDirty();

                public abstract int getNativeSharedDirty();

                public abstract int getOtherPss();

                public abstract int getOtherPrivateDirty();

                public abstract int getOtherSharedDirty();

                /**
                 * memInfoJson and memoryStat are carried as plain strings; nothing here parses
                 * them.
                 */
                public abstract String getMemInfoJson();

                public abstract String getMemoryStat();


                public static Builder builder() {
                    return new MemoryImpl.Builder();
                }

                public static abstract class Builder {
                    public abstract Builder setTotalPss(int totalPss);

                    public abstract Builder setTotalSwappablePss(int totalSwappablePss);

                    public abstract Builder setTotalSharedDirty(int totalSharedDirty);

                    public abstract Builder setTotalPrivateDirty(int totalPrivateDirty);

                    public abstract Builder setTotalSharedClean(int totalSharedClean);

                    public abstract Builder setTotalPrivateClean(int totalPrivateClean);

                    public abstract Builder setDalvikPss(int dalvikPss);

                    public abstract Builder setDalvikPrivateDirty(int dalvikPrivateDirty);

                    public abstract Builder setDalvikSharedDirty(int dalvikSharedDirty);

                    public abstract Builder setNativePss(int nativePss);

                    public abstract Builder setNativePrivateDirty(int nativePrivateDirty);

                    public abstract Builder setNativeSharedDirty(int nativeSharedDirty);

                    public abstract Builder setOtherPss(int otherPss);

                    public abstract Builder setOtherPrivateDirty(int otherPrivateDirty);

                    public abstract Builder setOtherSharedDirty(int otherSharedDirty);

                    public abstract Builder setMemInfoJson(String memInfoJson);

                    public abstract Builder setMemoryStat(String memoryStat);

                    public abstract Memory build();
                }
            }

            /**
             * Wraps the list of rollout assignments. Encodable.Field renames getRolloutAssignments
             * to assignments in the encoded output.
             */
            public abstract static class RolloutsState {

                @Encodable.Field(name = "assignments")
                public abstract List<RolloutAssignment> getRolloutAssignments();

                public static Builder builder() {
                    return new RolloutsStateImpl.Builder();
                }

                public abstract static class Builder {

                    public abstract Builder setRolloutAssignments(List<RolloutAssignment> assignments);

                    public abstract RolloutsState build();
                }
            }

            /**
             * Ties a parameter key and value to a rollout variant and a template version.
             */
            public abstract static class RolloutAssignment {
                public abstract RolloutVariant getRolloutVariant();

                public abstract String getParameterKey();

                public abstract String getParameterValue();

                public abstract long getTemplateVersion();

                public static Builder builder() {
                    return new RolloutAssignmentImpl.Builder();
                }

                public abstract static class Builder {
                    public abstract Builder setRolloutVariant(RolloutVariant rolloutVariant);

                    public abstract Builder setParameterKey(String parameterKey);

                    public abstract Builder setParameterValue(String parameterValue);

                    public abstract Builder setTemplateVersion(long templateVersion);

                    public abstract RolloutAssignment build();
                }

                /**
                 * Identifies the variant by a rollout id and a variant id, both strings.
                 */
                public abstract static class RolloutVariant {
                    public abstract String getRolloutId();

                    public abstract String getVariantId();

                    public static Builder builder() {
                        return new RolloutVariantImpl.Builder();
                    }

                    public abstract static class Builder {
                        public abstract Builder setRolloutId(String rolloutId);

                        public abstract Builder setVariantId(String variantId);

                        public abstract RolloutVariant build();
                    }
                }
            }
        }
    }


    /**
     * Name and version strings for the sdk, set once per report through setSdk.
     */
    public abstract static class Sdk {
        public abstract String getName();

        public abstract String getVersion();

        public static Builder builder() {
            return new SdkImpl.Builder();
        }

        public abstract static class Builder {
            public abstract Builder setName(String name);

            public abstract Builder setVersion(String version);

            public abstract Sdk build();
        }
    }

    /**
     * Report-level device description, not the per-event Device readings. arch and state are ints,
     * and ram and diskSpace are longs.
     */
    public abstract static class Device {
        public abstract String getManufacturer();

        public abstract String getOs();

        public abstract String getModelClass();

        public abstract String getModel();

        public abstract String getVersion();

        public abstract int getCores();

        public abstract int getArch();

        public abstract String getLanguage();

        public abstract String getResolution();

        public abstract String getBrand();

        public abstract int getState();

        public abstract long getRam();

        public abstract boolean isJailbroken();

        public abstract long getDiskSpace();

        public abstract boolean isSimulator();

        public static Builder builder() {
            return new DeviceImpl.Builder();
        }

        public abstract static class Builder {
            public abstract Builder setManufacturer(String manufacturer);

            public abstract Builder setOs(String os);

            public abstract Builder setModelClass(String modelClass);

            public abstract Builder setModel(String model);

            public abstract Builder setVersion(String version);

            public abstract Builder setCores(int cores);

            public abstract Builder setArch(int architecture);

            public abstract Builder setLanguage(String language);

            public abstract Builder setResolution(String resolution);

            public abstract Builder setBrand(String brand);

            public abstract Builder setState(int state);

            public abstract Builder setRam(long ram);

            public abstract Builder setJailbroken(boolean jailbroken);

            public abstract Builder setDiskSpace(long diskSpace);

            public abstract Builder setSimulator(boolean simulator);

            public abstract Device build();
        }
    }

    /**
     * App identity and build details as strings, plus a primitive debuggable flag.
     */
    public abstract static class App {
        public abstract String getName();

        public abstract String getVersion();

        public abstract String getChannel();

        public abstract String getDevelopmentPlatform();

        public abstract String getInstallerName();

        public abstract String getBuild();

        public abstract String getDevelopmentPlatformVersion();

        public abstract boolean getDebuggable();

        public static Builder builder() {
            return new AppImpl.Builder();
        }

        public abstract static class Builder {
            public abstract Builder setName(String name);

            public abstract Builder setVersion(String version);

            public abstract Builder setChannel(String channel);

            public abstract Builder setDevelopmentPlatform(String developmentPlatform);

            public abstract Builder setInstallerName(String installerName);

            public abstract Builder setBuild(String build);

            public abstract Builder setDevelopmentPlatformVersion(String developmentPlatformVersion);

            public abstract Builder setDebuggable(boolean debuggable);

            public abstract App build();
        }
    }

    /**
     * Key/value string pair, used for both Application custom attributes and internal keys.
     */
    public abstract static class CustomAttribute {
        public abstract String getKey();

        public abstract String getValue();

        public static Builder builder() {
            return new CustomAttributeImpl.Builder();
        }

        public abstract static class Builder {
            public abstract Builder setKey(String key);

            public abstract Builder setValue(String value);

            public abstract CustomAttribute build();
        }
    }

    /**
     * ANR payload holding only a trace file string.
     */
    public abstract static class AnrPayload {
        public abstract String getTraceFile();

        public static Builder builder() {
            return new AnrPayloadImpl.Builder();
        }

        public abstract static class Builder {
            public abstract Builder setTraceFile(String traceFile);

            public abstract AnrPayload build();
        }
    }

    /**
     * Named files with byte contents plus an org id. Execution exposes it through getNdkPayload.
     */
    public abstract static class FilesPayload {
        public abstract List<File> getFiles();

        public abstract String getOrgId();

        public static Builder builder() {
            return new FilesPayloadImpl.Builder();
        }

        public abstract static class Builder {
            public abstract Builder setFiles(List<File> files);

            public abstract Builder setOrgId(String orgId);

            public abstract FilesPayload build();
        }

        public abstract static class File {
            public abstract String getFilename();

            public abstract byte[] getContents();

            public static Builder builder() {
                return new FileImpl.Builder();
            }

            public abstract static class Builder {
                public abstract Builder setFilename(String filename);

                public abstract Builder setContents(byte[] contents);

                public abstract File build();
            }
        }
    }

    /**
     * Exit record for a process. reasonCode and importance are plain ints with no mapping in this
     * code, and pss, rss and timestamp are longs.
     */
    public abstract static class ApplicationExitInfo {

        public abstract String getProcessName();

        public abstract int getPid();

        public abstract int getReasonCode();

        public abstract int getImportance();

        public abstract long getPss();

        public abstract long getRss();

        public abstract long getTimestamp();

        public abstract String getTraceFile();

        public abstract List<BuildIdMappingForArch> getBuildIdMappingForArch();

        public static Builder builder() {
            return new ApplicationExitInfoImpl.Builder();
        }

        public abstract static class Builder {
            public abstract Builder setProcessName(String processName);

            public abstract Builder setPid(int pid);

            public abstract Builder setReasonCode(int reasonCode);

            public abstract Builder setImportance(int importance);

            public abstract Builder setPss(long pss);

            public abstract Builder setRss(long rss);

            public abstract Builder setTimestamp(long timestamp);

            public abstract Builder setTraceFile(String traceFile);

            public abstract Builder setBuildIdMappingForArch(List<BuildIdMappingForArch> buildIdMappingForArch);

            public abstract ApplicationExitInfo build();
        }

        /**
         * One library name paired with a build id and an arch string. ApplicationExitInfo keeps
         * these as a list.
         */
        public static abstract class BuildIdMappingForArch {
            public abstract String getLibraryName();

            public abstract String getBuildId();

            public abstract String getArch();

            public static Builder builder() {
                return new BuildIdMappingForArchImpl.Builder();
            }

            public static abstract class Builder {
                public abstract Builder setLibraryName(String libraryName);

                public abstract Builder setBuildId(String buildId);

                public abstract Builder setArch(String arch);

                public abstract BuildIdMappingForArch build();
            }
        }
    }

    /**
     * Entry point for building a report from scratch; the with* methods below start from toBuilder
     * instead.
     */
    public static Builder builder() {
        return new CrashAnalysisReportImpl.Builder();
    }

    /**
     * Excluded from encoding and not backed by any builder field. The base class answers JAVA
     * whatever the payload holds.
     */
    @Encodable.Ignore
    public Type getType() {
        return Type.JAVA;
    }

    /**
     * Protected, so only subclasses and code in this package can start a builder from a report.
     * Every report-level with* method below goes through it.
     */
    protected abstract Builder toBuilder();

    /**
     * Replaces the session's events and returns the rebuilt report. It fails with
     * IllegalStateException when there is no payload, so events can only be added after a session
     * is set.
     */
    public CrashAnalysisReport withEvents(List<Session.Event> events) {
        Session session = getPayload();
        if (session == null) {
            throw new IllegalStateException(
                    "Reports without sessions cannot have events added to them.");
        }
        return toBuilder().setPayload(session.withEvents(events)).build();
    }

    /**
     * A null or empty log returns this same report with no rebuild. Otherwise the text is wrapped
     * in a Log and set on the session through Session.withLog.
     */
    public CrashAnalysisReport withLog(String log) {
        if (TextUtils.isEmpty(log)) {
            return this;
        }
        return toBuilder().setPayload(getPayload().withLog(Session.Log.builder().setContent(log).build())).build();
    }

    /**
     * Returns this unchanged only when both values are null or empty. If just one is present a
     * User is still built: withUser("42", null) sets id 42 and a null nick.
     */
    public CrashAnalysisReport withUser(String userId, String nick) {
        if (TextUtils.isEmpty(userId) && TextUtils.isEmpty(nick)) {
            return this;
        }
        return toBuilder().setUser(User.builder().setId(userId).setNick(nick).build()).build();
    }

    /**
     * Same rule as withUser: the report is returned unchanged only when carrier and access are
     * both null or empty. Otherwise a new Network replaces the old one even if one of its values
     * is missing.
     */
    public CrashAnalysisReport withNetwork(String carrier, String access) {
        if (TextUtils.isEmpty(carrier) && TextUtils.isEmpty(access)) {
            return this;
        }
        return toBuilder().setNetwork(Network.builder().setCarrier(carrier).setAccess(access).build()).build();
    }

    /**
     * Sets both times by autoboxing into the Long setters, so neither can end up null through this
     * path.
     */
    public CrashAnalysisReport withTime(long eventTime, long clientTime) {
        return toBuilder().setEventTime(eventTime).setClientTime(clientTime).build();
    }

    /**
     * Sets only the client time; the event time stays as toBuilder supplied it.
     */
    public CrashAnalysisReport withTime(long clientTime) {
        return toBuilder().setClientTime(clientTime).build();
    }

    /**
     * With a null payload the report is rebuilt with no session change, which yields a new build
     * rather than this. Otherwise the end time and crash flag are applied together through
     * Session.withSessionEnd.
     */
    public CrashAnalysisReport withSessionEndFields(long sessionEndTimeStamp, boolean crashed) {
        Builder builder = toBuilder();
        if (getPayload() != null) {
            builder.setPayload(getPayload().withSessionEnd(sessionEndTimeStamp, crashed));
        }

        return builder.build();
    }

    public abstract static class Builder {

        public abstract Builder setEventId(String eventId);

        public abstract Builder setProtocolVersion(String version);

        /**
         * The time setters take boxed Long, so callers other than withTime may pass null.
         */
        public abstract Builder setEventTime(Long eventTime);

        public abstract Builder setClientTime(Long clientTime);

        public abstract Builder setLaunchTime(Long launchTime);

        public abstract Builder setUtdid(String utdid);

        public abstract Builder setUuid(String uuid);

        public abstract Builder setPlatform(String platform);

        public abstract Builder setSdk(Sdk sdk);

        public abstract Builder setDevice(Device device);

        public abstract Builder setApp(App app);

        public abstract Builder setNetwork(Network network);

        public abstract Builder setSessionId(String sessionId);

        public abstract Builder setUser(User user);

        public abstract Builder setSampleRate(double sampleRate);

        public abstract Builder setPayload(Session payload);

        public abstract CrashAnalysisReport build();
    }
}
