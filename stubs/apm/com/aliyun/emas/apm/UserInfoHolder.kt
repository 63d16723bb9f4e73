// Stand-in for the EMAS APM SDK core's UserInfoHolder (the SDK's core is not available): the user a
// report names when it carries none of its own, as set through Apm.setUserId.
package com.aliyun.emas.apm

object UserInfoHolder {
    fun getUserId(): String? = UserAccount.INSTANCE.userId

    fun getUserNick(): String? = UserAccount.INSTANCE.userNick
}
