package com.bravavio.aiows.android.box.filesync

import java.io.IOException
import java.net.Socket

interface Mr20WifiNetworkLease : AutoCloseable {
    /** Binds the given socket to this network. */
    @Throws(IOException::class)
    fun bindSocket(socket: Socket)

    fun diagnosticFields(): Map<String, Any> = emptyMap()

    override fun close()
}
