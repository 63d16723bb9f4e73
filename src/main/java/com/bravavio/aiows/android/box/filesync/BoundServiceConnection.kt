/*
 * Turns Android service-binding callbacks into one resumption of a coroutine waiting for the file
 * sync service. Each callback first checks continuation.isActive, so after the first outcome, or
 * once the waiter is cancelled, later callbacks do nothing. The connection comes from a Ref the
 * caller fills before binding.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class BoundServiceConnection(
    private val continuation: CancellableContinuation<BoxRecoveryWorker.BoundFileSyncService?>,
    private val worker: BoxRecoveryWorker,
    private val connectionRef: Ref.ObjectRef<ServiceConnection?>,
) : ServiceConnection {
    // 连接对象在绑定前赋值，未赋值时按 lateinit 属性的方式报错
    private val connection: ServiceConnection
        get() = connectionRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property connection has not been initialized")

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A null binder or one of another type yields a null service.
        val service = (binder as? FileSyncService.FileSyncBinder)?.getService()
        if (continuation.isActive) {
            // The null result carries no connection for the caller to release, so the binding is
            // released here before resuming.
            if (service == null) {
                worker.safeUnbind(connection)
            }
            continuation.resume(
                service?.let {
                    BoxRecoveryWorker.BoundFileSyncService(it, connection)
                }
            )
        }
    }

    /**
     * Disconnect and binding death resume with null and leave unbinding to whoever holds the
     * connection.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        if (continuation.isActive) {
            continuation.resume(null)
        }
    }

    override fun onBindingDied(name: ComponentName?) {
        if (continuation.isActive) {
            continuation.resume(null)
        }
    }

    override fun onNullBinding(name: ComponentName?) {
        if (continuation.isActive) {
            // A null binding gives nothing to use, so the connection is unbound before the waiter
            // gets null.
            worker.safeUnbind(connection)
            continuation.resume(null)
        }
    }
}
