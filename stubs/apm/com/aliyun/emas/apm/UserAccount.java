// Stand-in for the EMAS APM SDK core's UserAccount (the SDK's core is not available): the user id
// and nick that reports carry; Apm.setUserId writes the id.
package com.aliyun.emas.apm;

public final class UserAccount {
    public static final UserAccount INSTANCE = new UserAccount();

    private volatile String userId;
    private volatile String userNick;

    private UserAccount() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserNick() {
        return userNick;
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }
}
