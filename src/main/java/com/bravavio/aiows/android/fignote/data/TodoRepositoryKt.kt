/*
 * Says a to-do delete needs reconciling after success, status 404 or 499, or an unconfirmed
 * failure.
 */
package com.bravavio.aiows.android.fignote.data

fun todoDeletionNeedsReconciliation(failure: Throwable?): Boolean =
    failure == null ||
        (failure as? TodoApiException)?.httpStatus == 404 ||
        (failure as? TodoApiException)?.httpStatus == 499 ||
        TodoSaveResult.fromFailure(failure) == TodoSaveResult.UNCONFIRMED
