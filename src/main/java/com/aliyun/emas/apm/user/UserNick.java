/*
 * Immutable holder for a user nickname string, returned unchanged by its getter.
 */
package com.aliyun.emas.apm.user;

public class UserNick {
    private final String nick;

    public UserNick(String nick) {
        this.nick = nick;
    }

    public String getUserNick() {
        return nick;
    }
}
