/*
 * Runs one MR20 catalog fetch as a chain of requests. start sends either a directory-list request
 * or, when directories are given, the first file-list request. accept folds each matching event
 * into the current State, and onQuiet either sends the next request or commits a snapshot. Each
 * request gets its own identity from scope.request, and events are checked against the active one.
 * Any foreign, out-of-order, duplicate or miscounted event moves the machine to Terminal with a
 * Failed action. Because start requires Idle, an instance serves only one fetch.
 */
package com.bravavio.aiows.android.box.filesync

/**
 * MR20 目录/文件清单的请求状态机。
 *
 * 拒绝旧identity、乱序、重复或计数不符时，本轮 fail-closed，不提交半成品 catalog；
 * 目录清单在收到 `DIRS_SUM` 后、文件清单在收到 LIST 结束后，由 [onQuiet] 推进到下一步或提交完整快照。
 */
internal class Mr20CatalogStateMachine(
    private val scope: Mr20CatalogScope,
    private val requestedDirectories: List<String>? = null,
    private val directoryListingOnly: Boolean = false
) {
    /**
     * Each transition replaces this value, usually through copy, and never mutates the lists in
     * place.
     */
    private var state: State = State.Idle
    /**
     * Kept so that activeIdentity still has an identity in Terminal. A late event from the last
     * request then fails as UNEXPECTED_EVENT, not STALE_IDENTITY.
     */
    private var lastIdentity: Mr20CatalogRequestIdentity? = null

    fun start(): Mr20CatalogAction {
        // A second start, or a start after an early failure has already set Terminal, throws
        // IllegalStateException.
        check(state == State.Idle)
        // directoryListingOnly needs the directory-list request, so combining it with explicit
        // directories throws IllegalArgumentException.
        require(!directoryListingOnly || requestedDirectories == null)
        val directories = requestedDirectories
        if (directories != null) {
            // For ["a","a"], distinct has size 1 against 2, so duplicate names are rejected before
            // anything is sent.
            require(directories.distinct().size == directories.size)
            // An empty explicit list completes at once with an empty snapshot and sends nothing.
            if (directories.isEmpty()) return complete(emptyList())
            // With explicit directories no directory-list request exists, so index 0 reuses
            // catalogRequestId itself.
            val identity = scope.request(directoryRequestId(0))
            lastIdentity = identity
            state = State.Files(directories, 0, identity, emptyList(), emptyList())
            return Mr20CatalogAction.Send(identity, Mr20FileProtocolAdapter.buildListFiles(directories.first()))
        }
        val identity = scope.request(scope.catalogRequestId)
        lastIdentity = identity
        state = State.Directories(identity, emptyList())
        return Mr20CatalogAction.Send(identity, Mr20FileProtocolAdapter.buildListDirectories())
    }

    fun accept(event: Mr20CatalogEvent): Mr20CatalogAction {
        // The identity check runs first. Even a ProtocolFailure from an older request is turned
        // into a STALE_IDENTITY failure. In Idle every event fails this way.
        val active = activeIdentity()
        if (active == null || !active.sameRequest(event.identity)) {
            return fail(
                event.identity,
                ProtocolFailure.Reason.STALE_IDENTITY,
                "event identity is not current"
            )
        }
        // A failure reported for the active request becomes the terminal failure as it stands.
        if (event is ProtocolFailure) return fail(event)

        return when (val current = state) {
            is State.Directories -> acceptDirectoryEvent(current, event)
            is State.Files -> acceptFileEvent(current, event)
            // Idle never gets here, because its null identity fails above. Terminal gets here
            // through lastIdentity, and the new failure replaces the stored action.
            State.Idle,
            is State.Terminal ->
                fail(event.identity, ProtocolFailure.Reason.UNEXPECTED_EVENT, "no active request")
        }
    }

    /** 由会话层在 report 接收静默后调用，推进到下一个请求或返回本轮终态。 */
    fun onQuiet(): Mr20CatalogAction = when (val current = state) {
        is State.Directories -> advanceDirectories(current)
        is State.Files -> advanceFiles(current)
        is State.Terminal -> current.action
        // Nothing has been sent yet, so there is nothing to advance.
        State.Idle -> Mr20CatalogAction.Await
    }

    /** 注入连接断开、超时等外部失败；无活动请求时使用目录请求的 identity。 */
    fun invalidate(reason: ProtocolFailure.Reason, detail: String): Mr20CatalogAction =
        fail(activeIdentity() ?: scope.request(scope.catalogRequestId), reason, detail)

    private fun acceptDirectoryEvent(
        current: State.Directories,
        event: Mr20CatalogEvent
    ): Mr20CatalogAction = when (event) {
        is DirectoryItem -> {
            // Once DIRS_SUM is accepted, the list is closed, and any later item fails the round.
            if (current.endCount != null) {
                fail(event.identity, ProtocolFailure.Reason.UNEXPECTED_EVENT, "directory item after end")
            } else if (event.name in current.items) {
                fail(event.identity, ProtocolFailure.Reason.DUPLICATE_ITEM, "duplicate directory")
            } else {
                state = current.copy(items = current.items + event.name)
                Mr20CatalogAction.Await
            }
        }
        is DirectoryListCompleted -> when {
            current.endCount != null ->
                fail(event.identity, ProtocolFailure.Reason.UNEXPECTED_EVENT, "duplicate DIRS_SUM")
            // The sum must equal the names collected: three names followed by DIRS_SUM 4 gives
            // COUNT_MISMATCH.
            event.count != current.items.size ->
                fail(event.identity, ProtocolFailure.Reason.COUNT_MISMATCH, "DIRS_SUM count mismatch")
            else -> {
                // Only endCount is recorded here. Advancing waits for onQuiet, so stray items that
                // arrive before the quiet still fail.
                state = current.copy(endCount = event.count)
                Mr20CatalogAction.Await
            }
        }
        else -> fail(event.identity, ProtocolFailure.Reason.UNEXPECTED_EVENT, "expected directory event")
    }

    private fun acceptFileEvent(
        current: State.Files,
        event: Mr20CatalogEvent
    ): Mr20CatalogAction = when (event) {
        is FileItem -> {
            // Always in range, because advanceFiles completes instead of moving past the last
            // index.
            val activeDirectory = current.directories[current.directoryIndex]
            when {
                current.endCount != null ->
                    fail(event.identity, ProtocolFailure.Reason.UNEXPECTED_EVENT, "file item after end")
                // A file must name the directory currently being listed.
                event.directory != activeDirectory ->
                    fail(
                        event.identity,
                        ProtocolFailure.Reason.UNEXPECTED_EVENT,
                        "file belongs to another directory"
                    )
                // Duplicates are matched by name within this directory only, by a linear scan.
                current.items.any { it.name == event.name } ->
                    fail(event.identity, ProtocolFailure.Reason.DUPLICATE_ITEM, "duplicate file")
                else -> {
                    state = current.copy(
                        items = current.items + DeviceCatalogFile(
                            event.directory,
                            event.name,
                            event.timeSeconds,
                            event.sizeBytes
                        )
                    )
                    Mr20CatalogAction.Await
                }
            }
        }
        is FileListCompleted -> when {
            current.endCount != null ->
                fail(event.identity, ProtocolFailure.Reason.UNEXPECTED_EVENT, "duplicate LIST end")
            // Same rule as DIRS_SUM: three files followed by a LIST end of 2 gives COUNT_MISMATCH.
            event.count != current.items.size ->
                fail(event.identity, ProtocolFailure.Reason.COUNT_MISMATCH, "LIST count mismatch")
            else -> {
                state = current.copy(endCount = event.count)
                Mr20CatalogAction.Await
            }
        }
        else -> fail(event.identity, ProtocolFailure.Reason.UNEXPECTED_EVENT, "expected file event")
    }

    private fun advanceDirectories(current: State.Directories): Mr20CatalogAction {
        // Quiet before the end marker keeps waiting, and nothing is sent.
        if (current.endCount == null) return Mr20CatalogAction.Await
        if (directoryListingOnly) {
            // Each directory name becomes an entry with an empty file list, and no file request is
            // sent.
            return complete(current.items.map { DeviceCatalogDirectory(it, emptyList()) })
        }
        // A device with no directories yields an empty snapshot.
        if (current.items.isEmpty()) return complete(emptyList())

        // In full listing this id is catalogRequestId + 1.
        val identity = scope.request(directoryRequestId(0))
        lastIdentity = identity
        state = State.Files(current.items, 0, identity, emptyList(), emptyList())
        return Mr20CatalogAction.Send(identity, Mr20FileProtocolAdapter.buildListFiles(current.items.first()))
    }

    private fun advanceFiles(current: State.Files): Mr20CatalogAction {
        if (current.endCount == null) return Mr20CatalogAction.Await
        val completedDirectory = DeviceCatalogDirectory(
            name = current.directories[current.directoryIndex],
            files = current.items
        )
        // Finished directories build up in request order.
        val completed = current.completed + completedDirectory
        val nextIndex = current.directoryIndex + 1
        // With three directories, finishing index 2 gives nextIndex 3, which equals the size, so
        // the snapshot is committed.
        if (nextIndex == current.directories.size) return complete(completed)

        val identity = scope.request(directoryRequestId(nextIndex))
        lastIdentity = identity
        state = State.Files(current.directories, nextIndex, identity, completed, emptyList())
        return Mr20CatalogAction.Send(identity, Mr20FileProtocolAdapter.buildListFiles(current.directories[nextIndex]))
    }

    /** 目录清单请求占用基础 id 时，各子目录的文件请求 id 顺延一位。 */
    private fun directoryRequestId(directoryIndex: Int): Long {
        // With catalogRequestId 100, full listing uses 100 for directories and 101, 102, … for
        // files. Explicit directories use 100, 101, …. addExact throws ArithmeticException on Long
        // overflow.
        val offset = directoryIndex + if (requestedDirectories == null) 1L else 0L
        return Math.addExact(scope.catalogRequestId, offset)
    }

    private fun complete(directories: List<DeviceCatalogDirectory>): Mr20CatalogAction {
        // This is the only place a snapshot is built, so a partial catalog is never returned.
        val action = Mr20CatalogAction.Completed(DeviceCatalogSnapshot(scope, directories))
        state = State.Terminal(action)
        return action
    }

    /**
     * After completion or failure, the last request's identity is still reported.
     */
    private fun activeIdentity(): Mr20CatalogRequestIdentity? = when (val current = state) {
        is State.Directories -> current.identity
        is State.Files -> current.identity
        is State.Terminal -> lastIdentity
        State.Idle -> null
    }

    /**
     * Both fail overloads end here and overwrite any state, including an earlier Terminal.
     */
    private fun fail(failure: ProtocolFailure): Mr20CatalogAction {
        val action = Mr20CatalogAction.Failed(failure)
        state = State.Terminal(action)
        return action
    }

    private fun fail(
        identity: Mr20CatalogRequestIdentity,
        reason: ProtocolFailure.Reason,
        detail: String
    ): Mr20CatalogAction = fail(ProtocolFailure(identity, reason, detail))

    private sealed interface State {
        data object Idle : State
        data class Directories(
            val identity: Mr20CatalogRequestIdentity,
            val items: List<String>,
            val endCount: Int? = null
        ) : State
        // completed holds finished directories, and items holds only the directory at
        // directoryIndex.
        data class Files(
            val directories: List<String>,
            val directoryIndex: Int,
            val identity: Mr20CatalogRequestIdentity,
            val completed: List<DeviceCatalogDirectory>,
            val items: List<DeviceCatalogFile>,
            val endCount: Int? = null
        ) : State
        // Holds the action that onQuiet keeps returning after the fetch ends.
        data class Terminal(val action: Mr20CatalogAction) : State
    }
}
