/*
 * Gson-mapped wrapper holding a list of batch operation records.
 */
package com.bravavio.aiows.android.common.network.bean

data class CloudBatchOperations(
    val operations: List<CloudBatchOperation>
)
