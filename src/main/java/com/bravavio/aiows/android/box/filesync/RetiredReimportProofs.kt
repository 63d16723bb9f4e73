/*
 * Keeps an append-only list of retired reimport entries in one JSON file under filesDir. Each
 * entry is bound to an owner and to either a proof id or a receive digest. Every public call holds
 * one lock and rereads the whole file, so each mark rewrites the full list and contains sees
 * earlier writes. Duplicate entries drop out through data class equality.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.util.Locale

object RetiredReimportProofs {
    private val lock = Any()
    private val gson = Gson()

    fun contains(
        context: Context,
        owner: String,
        proofId: String,
        request: String? = null,
        key: String? = null
    ): Boolean = synchronized(lock) {
        // The digest is built only when both request and key are given; otherwise only proofId can
        // match.
        val receiveDigest = request?.let { key?.let { receiveDigest(owner, request, it) } }
        read(context).any {
            it.owner == owner &&
                (it.proofId == proofId || (receiveDigest != null && it.receiveDigest == receiveDigest))
        }
    }

    fun mark(context: Context, owner: String, proofIds: List<String>): Unit = synchronized(lock) {
        require(proofIds.all(String::isNotBlank))
        val current = read(context)
        val next = (current + proofIds.map { Retired(owner = owner, proofId = it) }).distinct()
        // Writes only when something new was added, while markBindings below persists even when
        // nothing changed.
        if (next != current) persist(context, next)
    }

    fun markBindings(context: Context, owner: String, requests: Set<String>, keys: List<String>) = synchronized(lock) {
        val current = read(context)
        val next = (current + requests.flatMap { request ->
            keys.map { key -> Retired(owner, receiveDigest = receiveDigest(owner, request, key)) }
        }).distinct()
        persist(context, next)
    }

    /**
     * Only the part of the key before the first slash is trimmed and lowercased, so " AB /x" and
     * "ab/x" give the same digest. A key with no slash turns "Key" into "key/Key", because both
     * substring calls then return the whole key.
     */
    private fun receiveDigest(owner: String, request: String, key: String): String =
        Mr20ReimportPhysicalIdentity.hash(
            gson.toJson(listOf("retired-receive-v1", owner, request, key.substringBefore('/').trim().lowercase(Locale.ROOT) + "/" + key.substringAfter('/')))
        )

    private fun persist(context: Context, next: List<Retired>) {
        val file = AtomicFile(File(context.filesDir, "recording-reimport-retired-proofs-v1.json"))
        val stream = file.startWrite()
        try {
            stream.write(gson.toJson(next).toByteArray())
            file.finishWrite(stream)
        } catch (e: Exception) {
            // Discards the partial write so the previous file stays in place, then rethrows to the
            // caller.
            file.failWrite(stream)
            throw e
        }
    }

    private fun read(context: Context): List<Retired> {
        val file = AtomicFile(File(context.filesDir, "recording-reimport-retired-proofs-v1.json"))
        // A leftover .bak still counts, since AtomicFile.openRead restores the base file from it.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return emptyList()
        return file.openRead().use {
            gson.fromJson(it.reader(), Array<Retired>::class.java).toList()
        }
    }

    private data class Retired(
        val owner: String,
        val proofId: String? = null,
        val receiveDigest: String? = null
    )
}
