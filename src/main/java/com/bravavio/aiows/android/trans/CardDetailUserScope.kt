/*
 * Turns a user id that is null, empty or blank into null, and returns any other id as it is.
 */
package com.bravavio.aiows.android.trans

internal fun cardDetailScopeUid(uid: String?): String? = uid.takeIf { !it.isNullOrBlank() }
