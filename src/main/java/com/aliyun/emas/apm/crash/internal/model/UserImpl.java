/*
 * Holds a report's user as an id and a nickname. Equality covers both values. The builder has no
 * required property, so it can always build.
 */
package com.aliyun.emas.apm.crash.internal.model;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Immutable value of {@link CrashAnalysisReport.User} and its builder, written by hand in place of the generated
 * implementation: every property is held as given; primitive properties must be set before build().
 */
final class UserImpl extends CrashAnalysisReport.User {
    private final String id;
    private final String nick;

    /**
     * Both values are stored exactly as given, including null.
     */
    private UserImpl(String id, String nick) {
        this.id = id;
        this.nick = nick;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getNick() {
        return nick;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Equality is limited to UserImpl instances; other User subclasses never match.
        if (!(o instanceof UserImpl)) return false;
        UserImpl that = (UserImpl) o;
        // Either field may be null; Objects.equals and Objects.hash handle that without throwing.
        return Objects.equals(id, that.id) && Objects.equals(nick, that.nick);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, nick);
    }

    static final class Builder extends CrashAnalysisReport.User.Builder {
        private String id;
        private String nick;

        Builder() {
        }

        /**
         * Copies both values from the source, so a user can be rebuilt with only one property
         * changed.
         */
        Builder(CrashAnalysisReport.User source) {
            this.id = source.getId();
            this.nick = source.getNick();
        }

        @Override
        public CrashAnalysisReport.User.Builder setId(String id) {
            this.id = id;
            return this;
        }

        @Override
        public CrashAnalysisReport.User.Builder setNick(String nick) {
            this.nick = nick;
            return this;
        }

        @Override
        public CrashAnalysisReport.User build() {
            // Nothing is validated, so a user with a null id and a null nickname builds without
            // error.
            return new UserImpl(id, nick);
        }
    }
}
