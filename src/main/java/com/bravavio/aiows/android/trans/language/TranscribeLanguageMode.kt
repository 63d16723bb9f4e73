package com.bravavio.aiows.android.trans.language

/** Which language list to load; [query] is passed to the server, null for the offline list. */
enum class TranscribeLanguageMode(val query: String?) {
    /**
     * Null query asks the server for the offline list.
     */
    OFFLINE(null),
    REALTIME("realtime"),
}
