/*
 * Gives the current user's id and nickname, either of which may be null.
 */
package com.aliyun.emas.apm.user

interface UserProvider {
    fun getUserId(): String?

    fun getUserNick(): String?
}
