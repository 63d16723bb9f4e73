/*
 * Recovers stalled uploads on a device by exchanging text commands over ProDemoPort. inspect
 * refreshes the device status, requires it to be idle in whole-file upload mode, and builds a plan
 * from either the full paused queue or the single current file. resume rebuilds that plan,
 * compares it with the caller's copy, and then sends a resume or retry command.
 * verifyUploadAllowed receives the plan's file names each time a plan is built, including the
 * rebuild inside resume.
 */
package com.bravavio.aiows.android.box.device.prodemo

internal class ProArchiveRecovery(
    private val port: ProDemoPort,
    private val verifyUploadAllowed: suspend (Set<String>) -> Unit,
) {
    suspend fun inspect(): ProArchiveRecoveryPlan {
        val status = ProDemoSession(port).execute(ProDemoAction.REFRESH)
        requireIdle(status)
        // A paused upload recovers the whole queue; otherwise only the device's current file is
        // checked for a retry.
        val ready = if (status.upload.paused) readyQueue() else listOf(readyFile(status.file.name))
        check(ready.isNotEmpty()) { "没有可恢复的待上传录音，请刷新状态" }
        verifyUploadAllowed(ready.map(ProArchiveReadyFile::name).toSet())
        // Sorting by name makes the result independent of the device's listing order, so the
        // equality check in resume compares like with like.
        return ProArchiveRecoveryPlan(status.upload.paused, ready.sortedBy(ProArchiveReadyFile::name))
    }

    suspend fun resume(expected: ProArchiveRecoveryPlan): ProDemoSnapshot {
        // Rebuilding the plan rejects a queue that changed after inspection, and runs
        // verifyUploadAllowed again on the current names.
        check(inspect() == expected) { "设备待上传队列已变化，请重新核对后恢复" }
        val status = ProDemoSession(port).execute(ProDemoAction.REFRESH)
        requireIdle(status)
        check(status.upload.paused == expected.resumeQueue) { "设备上传状态已变化，请刷新" }
        if (expected.resumeQueue) {
            port.request("APP&UPLOAD&RESUME") { it == "MCU&UPLOAD&ACCEPTED&RESUME" }
        } else {
            // single() throws unless the plan holds exactly one file, which is what inspect
            // produces when the upload is not paused.
            val file = expected.files.single().name
            port.request("APP&UPLOAD&RETRY&$file") { it == "MCU&UPLOAD&ACCEPTED&RETRY&$file" }
        }
        return ProDemoSession(port).execute(ProDemoAction.REFRESH)
    }

    private fun requireIdle(status: ProDemoSnapshot) {
        check(status.recording == 0 && !status.live.armed && !status.live.busy && !status.live.ending) {
            "设备仍在采音或收尾，请先结束录音后恢复上传"
        }
        check(
            status.upload.mode == ProDemoProtocol.Mode.WHOLE &&
                !status.upload.pending &&
                !status.upload.maintenance &&
                !status.upload.active,
        ) {
            "设备尚未处于空闲完整上传模式，请刷新；未恢复上传"
        }
    }

    private fun validName(name: String): Boolean = Regex("").matches(name)

    private suspend fun readyFile(name: String): ProArchiveReadyFile {
        check(validName(name)) { "当前录音文件尚未确认，请刷新" }
        val responses = port.request("APP&FILEMODE&GET&$name") { it.startsWith("MCU&FILEMODE&STATE&$name&") }
        val fields = responses.single { it.startsWith("MCU&FILEMODE&STATE&$name&") }.split('&')
        // The reply must have eight fields: a route of 1 or 2 in field 4, READY in field 5 and 0
        // in field 7.
        check(fields.size == 8 && fields[5] == "READY" && fields[4] in setOf("1", "2") && fields[7] == "0") {
            "该录音不是已选择4G的待上传文件，未修改录音路线"
        }
        // This reply's size and duration are not read, so both are stored as 0.
        return ProArchiveReadyFile(name, fields[4].toInt(), 0, 0)
    }

    // Reads the device file list page by page (at most 128 pages) and keeps the files waiting for upload.
    internal suspend fun readyQueue(): List<ProArchiveReadyFile> {
        val ready = linkedMapOf<String, ProArchiveReadyFile>()
        val seen = hashSetOf<String>()
        var page = 0
        var total: Int? = null
        repeat(128) {
            val responses = port.request("APP&FILEMODE&LIST&$page") { it.startsWith("MCU&FILEMODE&END&") }
            val end = responses.single { it.startsWith("MCU&FILEMODE&END&") }.split('&')
            check(end.size == 5)
            val declared = end[3].toIntOrNull() ?: error("队列文件计数无效")
            val nextPage = end[4].toIntOrNull() ?: error("队列分页无效")
            // The declared file count must stay the same across all pages.
            check(declared in 0..512 && (total == null || total == declared)) { "文件列表变化或过大，请先在文件管理核对" }
            total = declared
            val items = responses.filter { it.startsWith("MCU&FILEMODE&ITEM&") }
            check(items.size <= 4)
            items.forEach { line ->
                val item = line.split('&')
                check(
                    item.size == 9 &&
                        validName(item[3]) &&
                        seen.add(item[3]) &&
                        item[4] in setOf("0", "1", "2") &&
                        item[5] in setOf("READY", "RECORDING", "DONE", "INTERRUPTED") &&
                        item[8] in setOf("0", "1"),
                ) { "文件路由回执不完整，未恢复上传" }
                // Size and duration must fit the unsigned 32-bit range, 0 to 4294967295.
                val size = item[6].toLongOrNull()?.takeIf { it in 0..0xffff_ffffL } ?: error("文件大小无效")
                val duration = item[7].toLongOrNull()?.takeIf { it in 0..0xffff_ffffL } ?: error("文件时长无效")
                // A file is kept only if its route is not 0, its state is READY and its last flag
                // is 0.
                if (item[4] != "0" && item[5] == "READY" && item[8] == "0") {
                    ready[item[3]] = ProArchiveReadyFile(item[3], item[4].toInt(), size, duration)
                }
            }
            // page is a file offset rather than a page index: with 6 declared files, the first
            // reply gives 4 items and nextPage 4, and the second reply gives 2 items at offset 4,
            // so the count matches 6.
            check(seen.size == page + items.size && seen.size <= declared)
            if (nextPage == 0) {
                check(seen.size == declared) { "文件列表未读完整，未恢复上传" }
                return ready.values.toList()
            }
            // The next offset must equal the number of files read so far, which stops a reply from
            // skipping or repeating files.
            check(nextPage == seen.size && nextPage > page) { "文件列表分页不连续，未恢复上传" }
            page = nextPage
        }
        // Reached after 128 requests without a final page; at 4 items per page, 128 pages cover
        // the 512-file limit.
        error("文件列表未读完整，未恢复上传")
    }
}
