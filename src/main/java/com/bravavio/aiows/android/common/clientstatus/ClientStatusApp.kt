/*
 * App and device details for a status report; platform defaults to android, and most fields are
 * nullable.
 */
package com.bravavio.aiows.android.common.clientstatus

data class ClientStatusApp(
    val platform: String = "android",
    val version: String?,
    val build: String?,
    val channel: String,
    val debugBuild: Boolean?,
    val model: String?,
    val osVersion: String?,
    val language: String?,
)
