/*
 * Suspending remote calls: read accepts a null intent, while request needs one.
 */
package com.bravavio.aiows.android.trans.translation

interface TranslationRemote {
    suspend fun read(intent: TranslationIntent?): TranslationSnapshot
    suspend fun request(intent: TranslationIntent): TranslationSnapshot
}
