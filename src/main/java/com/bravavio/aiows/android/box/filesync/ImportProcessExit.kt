/*
 * Enumerates how an import process ended: by the system, at user request, or unknown.
 */
package com.bravavio.aiows.android.box.filesync

enum class ImportProcessExit { SYSTEM, USER_REQUESTED, UNKNOWN }
