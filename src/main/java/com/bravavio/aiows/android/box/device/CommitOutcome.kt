package com.bravavio.aiows.android.box.device

/** Result of committing a device key fetched from the server. */
enum class CommitOutcome { COMMITTED, STATE_CONFLICT, FAILED }
