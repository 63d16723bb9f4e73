/*
 * Dismisses each id through recovery, swallowing any failure so later ids still run.
 */
package com.bravavio.aiows.android.home.multiselect

private suspend fun HomeMultiSelectController.dismissDurablePresentationWork(ids: List<String>) {
    for (id in ids) {
        runCatching { recovery.dismiss(id) }
    }
}
