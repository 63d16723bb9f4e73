/*
 * Negotiates a recording reimport preparation through the supplied send function, running up to
 * four rounds until the server has prepared the desired draft. valid checks each receipt against
 * the body that produced it, and exchange carries the last manifest hash, the physical hash and
 * the instance locator from round to round. A 409 conflict with one of two business codes is read
 * for server-side hashes, which reset the expected hash and the body for the next round. Any other
 * failure is rethrown.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.JsonParser
import com.bravavio.aiows.android.common.network.HttpErrors
import com.bravavio.aiows.android.common.network.bean.RecordingReimportPreparation
import com.bravavio.aiows.android.common.network.bean.RecordingReimportPreparationRequest
import com.bravavio.aiows.android.common.network.bean.RecordingReimportPreparationResponse
import com.bravavio.aiows.android.common.network.bean.RecordingSessionRequest
import java.io.IOException
import retrofit2.HttpException

internal object Mr20ReimportDraftExchange {
    data class Result(
        val body: RecordingSessionRequest,
        val receipt: RecordingReimportPreparation,
    )

    /**
     * matches() tests the whole string, so only exactly 64 hex characters pass.
     */
    private val hash = Regex("[0-9a-fA-F]{64}")

    fun valid(
        request: RecordingSessionRequest,
        receipt: RecordingReimportPreparation,
        physical: String?,
    ): Boolean {
        /**
         * A missing scope or reference falls back to "whole_session" or "card" on both sides, so
         * null and the default compare equal. A null physical skips the physical hash comparison.
         */
        if (!receipt.prepared || receipt.reimportRequestId != request.reimportRequestId ||
            receipt.sourceCardId != request.sourceCardId ||
            (receipt.reimportScope ?: "whole_session") != scope(request) ||
            (receipt.sourceReference ?: "card") != (request.sourceReference ?: "card") ||
            (request.sourceLocator != null && receipt.sourceLocator != request.sourceLocator) ||
            (request.sourceReference == "owned_device" && receipt.sourceLocator.isNullOrBlank()) ||
            receipt.manifestHash.isNullOrBlank() ||
            (receipt.physicalHash != null && !hash.matches(receipt.physicalHash!!)) ||
            (physical != null && receipt.physicalHash != physical)
        ) return false
        return true
    }

    private fun scope(request: RecordingSessionRequest) = request.reimportScope ?: "whole_session"

    @Throws(IOException::class)
    suspend fun exchange(
        baseline: RecordingSessionRequest,
        desired: RecordingSessionRequest,
        acknowledgedHash: String?,
        physicalHash: String?,
        expectedHash: String?,
        recoverLegacy: Boolean,
        mayContinue: (RecordingSessionRequest) -> Boolean,
        expectedInstanceLocator: String? = null,
        physicalForBody: ((RecordingSessionRequest) -> String?)? = null,
        send: suspend (RecordingReimportPreparationRequest) -> RecordingReimportPreparationResponse,
    ): Result? {
        // Bodies keyed by the manifest hash the owner acknowledged for them.
        val accepted = mutableMapOf<String, RecordingSessionRequest>()
        // Registering the baseline under its acknowledged hash lets a later conflict that reports
        // this hash as accepted map back to the baseline body.
        acknowledgedHash?.let { accepted[it] = baseline }
        var preparedPhysical = physicalHash
        var preparedInstance = expectedInstanceLocator
        var current = expectedHash ?: acknowledgedHash
        // currentBody is the body known to yield current. When expectedHash differs from
        // acknowledgedHash, no such body is known.
        var currentBody = if (current == acknowledgedHash) baseline else null
        // Without a known physical hash, a changed draft starts from the baseline body.
        var body = if (desired == baseline || preparedPhysical != null) desired else baseline
        var result: Result? = null
        // Each round either returns or changes body and current and continues. After four rounds
        // without a return, control reaches the final check.
        repeat(4) {
            // If the caller stops the loop, the last result is returned, which may be null.
            if (!mayContinue(body)) return result
            // An expected hash is sent only when the server's current manifest belongs to another
            // body. For example, with current "A" from the baseline and desired being sent,
            // expected is "A".
            val expected = if (current == null || currentBody == body) null else current
            try {
                // Legacy recovery is requested only while no manifest hash is known.
                result = send(RecordingReimportPreparationRequest(body, recoverLegacy && current == null, expected)).let {
                    val receipt = it.data ?: throw ReimportMetadataValidationException(
                        "Reimport preparation receipt unavailable",
                    )
                    val transport = if (body.sourceReference == "owned_device") {
                        // For owned_device sources, a per-body physical hash takes precedence over
                        // the one carried from earlier rounds.
                        physicalForBody?.invoke(body) ?: preparedPhysical
                    } else {
                        preparedPhysical
                    }
                    if (!it.success || !valid(body, receipt, transport) ||
                        (preparedInstance != null && preparedInstance != receipt.instanceLocator)
                    ) {
                        throw ReimportMetadataValidationException(
                            "Reimport preparation identity changed",
                        )
                    }
                    // Once a locator is seen, it is kept, so later receipts must report the same
                    // one.
                    preparedInstance = receipt.instanceLocator ?: preparedInstance
                    // Resending the same body with no expectation must reproduce the known
                    // manifest hash.
                    if (currentBody == body && current != null && expected == null &&
                        receipt.manifestHash != current
                    ) {
                        throw ReimportMetadataValidationException("Reimport body hash changed")
                    }
                    Result(body, receipt)
                }
                preparedPhysical = result.receipt.physicalHash ?: preparedPhysical
                current = result.receipt.manifestHash
                currentBody = body
                accepted[requireNotNull(current)] = body
                // If the baseline was sent and not accepted, the next round sends desired. A
                // desired body returns here whether or not it was accepted.
                if (result.receipt.accepted != true && body != desired) {
                    body = desired
                    return@repeat
                }
                return result
            } catch (failure: HttpException) {
                val business = HttpErrors.peekBusinessCode(failure)
                if (failure.code() != 409 || business !in setOf(
                        "recording_instance_prepare_conflict",
                        "session_manifest_conflict",
                    )
                ) throw failure
                // peek() reads the error body without consuming it. When error.details is missing
                // or unparsable, the original exception is rethrown.
                val details = failure.response()?.errorBody()?.source()?.peek()?.readUtf8()
                    ?.let {
                        runCatching {
                            JsonParser.parseString(it)
                                .asJsonObject.getAsJsonObject("error")
                                .getAsJsonObject("details")
                        }.getOrNull()
                    } ?: throw failure
                val remote = details.get("physical_hash")?.takeUnless { it.isJsonNull }?.asString
                    ?: throw failure
                // The server's physical hash must be one already known locally. The check applies
                // only when some hash is known.
                val candidates = if (body.sourceReference == "owned_device") {
                    setOfNotNull(
                        preparedPhysical,
                        physicalForBody?.invoke(baseline),
                        physicalForBody?.invoke(desired),
                    )
                } else {
                    setOfNotNull(preparedPhysical)
                }
                if (!hash.matches(remote) || (candidates.isNotEmpty() && remote !in candidates)) throw failure
                preparedPhysical = remote
                val acceptedHash = details.get("accepted")?.let {
                    // accepted=true requires manifest_hash. accepted=false yields null and falls
                    // through to current_manifest_hash.
                    if (it.asBoolean) details.get("manifest_hash")?.asString ?: throw failure else null
                }
                // The server accepted a manifest, so the next round resends the body recorded
                // under that hash.
                if (acceptedHash != null) {
                    current = acceptedHash
                    body = accepted[acceptedHash] ?: throw ReimportMetadataValidationException(
                        "Accepted recording scope requires original-body reconciliation",
                        failure,
                    )
                    currentBody = body
                    return@repeat
                }
                val remoteCurrent = details.get("current_manifest_hash")?.asString ?: throw failure
                if (!hash.matches(remoteCurrent)) throw failure
                current = remoteCurrent
                // This stays null when the hash was never seen locally, so the next round sends
                // remoteCurrent as the expected hash.
                currentBody = accepted[remoteCurrent]
                body = desired
            }
        }
        // Only a result for the desired body counts as success.
        return result?.takeIf { it.body == desired }
            ?: throw ReimportMetadataValidationException("Reimport draft remains unresolved")
    }
}
