package com.bravavio.aiows.android.auth

/** Signals that credential storage cannot be opened right now. */
internal class CredentialStorageUnavailableException(
    message: String = "Credential storage is temporarily unavailable",
) : IllegalStateException(message)
