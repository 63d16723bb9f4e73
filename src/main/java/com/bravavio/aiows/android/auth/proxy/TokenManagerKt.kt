/*
 * Decodes session JSON with Gson, returning null and passing any decode exception to onCorrupt.
 */
@file:JvmName("TokenManagerKt")

package com.bravavio.aiows.android.auth.proxy

import com.google.gson.Gson

fun decodeUserSession(gson: Gson, json: String, onCorrupt: (Exception) -> Unit): UserSession? =
    try {
        gson.fromJson(json, UserSession::class.java)
    } catch (e: Exception) {
        onCorrupt(e)
        null
    }
