/*
 * Handles a failed rebind request by logging the exception type and stack trace. It then calls the
 * callback with 0 and reports status 8 for the entity with no card data, which mirrors the
 * unsuccessful-reply path of the success consumer.
 */
package com.bravavio.aiows.android.box.filesync

import android.util.Log
import com.bravavio.aiows.android.common.log.TransferLogContext
import com.bravavio.aiows.android.db.entity.CardFileInfoEntity
import io.reactivex.rxjava3.functions.Consumer

internal class CardReBindFailureConsumer(
    private val callback: ((Int) -> Unit)?,
    private val service: FileSyncService,
    private val cardFileInfoEntity: CardFileInfoEntity,
    private val diagnosticContext: TransferLogContext?
) : Consumer<Throwable> {

    override fun accept(t: Throwable) {
        Log.e("FileSyncService", "getCardForReBind onFailure: exception=${t.javaClass.simpleName}", t)
        callback?.invoke(0)
        service.onFileTransStatus(
            null,
            cardFileInfoEntity,
            8,
            diagnosticContext = diagnosticContext
        )
    }
}
