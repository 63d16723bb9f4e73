package com.bravavio.aiows.android.memory.network

/** `PATCH /v3/contacts/{contactId}/memory-visibility` request body. */
data class ContactMemoryVisibilityRequest(
    val removed: Boolean,
)
