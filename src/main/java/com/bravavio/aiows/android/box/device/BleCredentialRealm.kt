package com.bravavio.aiows.android.box.device

/** Whose credential the scanned device holds when pairing starts. */
enum class BleCredentialRealm { NONE, NEW, LEGACY, TUYA, UNKNOWN }
