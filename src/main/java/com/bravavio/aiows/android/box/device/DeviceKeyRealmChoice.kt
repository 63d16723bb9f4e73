package com.bravavio.aiows.android.box.device

/** The action taken when the device's key belongs to a new realm and no remote result is known. */
enum class DeviceKeyRealmChoice { CONTINUE_ACCOUNT_BINDING, RESET_AND_BIND, BIND_DIRECTLY }
