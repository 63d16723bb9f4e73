/*
 * Uploads a recorded audio file as a voiceprint enrollment for an account epoch and turns the
 * outcome into Success or a typed Failure. The owner token is checked against the epoch gate, the
 * file is read and size-checked, base64-encoded without line breaks, uploaded through the awaited
 * repository call, and the token is checked again before the server response is judged. It
 * suspends, so it must run inside a coroutine.
 */
package com.bravavio.aiows.android.voiceprint

import android.content.Context
import android.util.Base64
import android.util.Log

import com.bravavio.aiows.android.auth.AccountEpochGates
import com.bravavio.aiows.android.auth.AccountEpochToken
import com.bravavio.aiows.android.memory.network.MemoryResult

import java.io.File

import kotlinx.coroutines.rx3.await

/**
 * Voiceprint enrollment path: epoch validation, base64 encoding, upload, and response acceptance.
 */
object VoiceprintEnrollFlow {

    sealed class Outcome {
        object Success : Outcome()
        data class Failure(
            val error: VoiceprintRecordPolicy.SubmitError,
            val message: String? = null
        ) : Outcome()
    }

    suspend fun enroll(
        context: Context,
        file: File,
        owner: AccountEpochToken?
    ): Outcome {
        if (owner == null) {
            return Outcome.Failure(VoiceprintRecordPolicy.SubmitError.GENERIC)
        }
        val gate = AccountEpochGates.get(context)
        if (!gate.isTokenValid(owner)) {
            return Outcome.Failure(VoiceprintRecordPolicy.SubmitError.GENERIC)
        }

        // Any read error ends the flow as DECODE_FAILED instead of propagating.
        val bytes = try {
            file.readBytes()
        } catch (_: Exception) {
            return Outcome.Failure(VoiceprintRecordPolicy.SubmitError.DECODE_FAILED)
        }
        // Upload limit: 2 MiB of raw audio
        if (bytes.isEmpty() || bytes.size > 2_097_152) {
            // Exactly 2,097,152 bytes still passes. That encodes to ceil(2097152 / 3) * 4 =
            // 2,796,204 base64 characters.
            return Outcome.Failure(VoiceprintRecordPolicy.SubmitError.DECODE_FAILED)
        }

        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val result = VoiceprintRepository.uploadAndEnroll(base64, owner).await()

        // The upload suspends, so the epoch may change meanwhile. A server success is then
        // discarded as GENERIC.
        if (!gate.isTokenValid(owner)) {
            return Outcome.Failure(VoiceprintRecordPolicy.SubmitError.GENERIC)
        }

        return when (result) {
            is MemoryResult.Success -> {
                val data = result.data
                // A network success alone is not enough. With status "enrolled", origin "reading"
                // and segmentCount 0, the result is still a GENERIC failure.
                val accepted = data.status == "enrolled" &&
                    data.origin == "reading" &&
                    data.segmentCount > 0
                if (accepted) Outcome.Success else Outcome.Failure(VoiceprintRecordPolicy.SubmitError.GENERIC)
            }
            is MemoryResult.Failure -> {
                // Only the code is logged. The server message travels in the Failure for the
                // caller.
                Log.w(TAG, "enroll rejected: code=${result.code}")
                Outcome.Failure(
                    VoiceprintRecordPolicy.classifySubmitError(result.code),
                    message = result.message
                )
            }
            MemoryResult.Unauthorized ->
                Outcome.Failure(VoiceprintRecordPolicy.SubmitError.GENERIC)
        }
    }

    private const val TAG = "VoiceprintEnrollFlow"
}
