/*
 * Import-task check that returns true for every task it receives.
 */
package com.bravavio.aiows.android.box.filesync

private suspend fun ImportTaskAlwaysDone(task: ImportTask): Boolean = true
