/*
 * Maps ImportTaskStore persistence onto two SharedPreferences entries, the task payload and its
 * quarantine copy, through the synchronous setters and removers in SharedPreferencesUtil.
 */
package com.bravavio.aiows.android.box.filesync

import com.bravavio.aiows.android.common.utils.SharedPreferencesUtil

object SharedPreferencesImportTaskPersistence : ImportTaskStore.Persistence {
    /**
     * Blank stored text reads as null, so an empty entry counts as no payload; the quarantine read
     * below works the same way.
     */
    override fun readPayload(): String? = SharedPreferencesUtil.importTaskPayload.takeIf { it.isNotBlank() }
    override fun writePayload(json: String): Boolean = SharedPreferencesUtil.setImportTaskPayloadSync(json)
    override fun clearPayload(): Boolean = SharedPreferencesUtil.removeKeySync("import_task")
    override fun readQuarantine(): String? = SharedPreferencesUtil.importTaskQuarantine.takeIf { it.isNotBlank() }
    override fun writeQuarantine(json: String): Boolean = SharedPreferencesUtil.setImportTaskQuarantineSync(json)
    override fun clearQuarantine(): Boolean = SharedPreferencesUtil.removeKeySync("import_task_quarantine")
}
