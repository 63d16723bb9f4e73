package com.bravavio.aiows.android.box.device

/** How the wait for the account binding after a connect ended. */
enum class DeviceBindingWaitResult { BOUND, TERMINAL_SUCCESS, TERMINAL_FAILURE, PREVIOUS_OPERATION_BLOCKED, TIMED_OUT }
