/*
 * Plans BLE resume from a candidate region: planMark decides whether bytes received past the
 * trusted prefix are worth marking, and planResume turns a stored candidate into a restart offset
 * that re-fetches an overlap for checking. Both return sealed plans, and each Skip carries a
 * readable reason.
 */
package com.bravavio.aiows.android.box.filesync

object BleCandidateResumePlanner {

    const val MIN_CANDIDATE_BYTES = 48 * 1024L

    const val OVERLAP_BYTES = 32 * 1024L

    sealed class MarkPlan {

        data class Mark(val candidateBytes: Long) : MarkPlan()

        data class Skip(val reason: String) : MarkPlan()
    }

    sealed class ResumePlan {

        data class Verify(
            val newOffset: Long,

            val overlapBytes: Long,

            val candidateBytes: Long
        ) : ResumePlan()

        data class Skip(val reason: String) : ResumePlan()
    }

    fun planMark(
        actualFileLength: Long,
        trustedBytes: Long,
        declaredSize: Long
    ): MarkPlan {
        val trusted = trustedBytes.coerceAtLeast(0L)
        val len = actualFileLength.coerceAtLeast(0L)
        // This can be negative when the file is shorter than the trusted prefix; the check below
        // catches that.
        val candidate = len - trusted
        // The completeness test runs first, so a fully received file is skipped however large its
        // new part is. A declaredSize of zero or less disables this test.
        if (declaredSize > 0 && len >= declaredSize) {
            return MarkPlan.Skip("已收满 $len/$declaredSize B,交完整性闸")
        }
        if (candidate <= 0L) {
            return MarkPlan.Skip("无新增字节(len=$len trusted=$trusted)")
        }
        if (candidate < MIN_CANDIDATE_BYTES) {
            return MarkPlan.Skip("新增 ${candidate}B < 门槛 ${MIN_CANDIDATE_BYTES}B")
        }
        // Mark records the whole file length, not the new part.
        return MarkPlan.Mark(len)
    }

    fun planResume(
        trustedBytes: Long,
        candidateBytes: Long,
        actualFileLength: Long,
        overlapBytes: Long = OVERLAP_BYTES
    ): ResumePlan {
        val trusted = trustedBytes.coerceAtLeast(0L)
        if (candidateBytes <= 0L) return ResumePlan.Skip("无候选")
        if (!TrustedPrefixStore.isCandidateValid(trusted, candidateBytes, actualFileLength)) {
            return ResumePlan.Skip(
                "候选不合法(trusted=$trusted candidate=$candidateBytes len=$actualFileLength)"
            )
        }
        if (overlapBytes <= 0L) {
            return ResumePlan.Skip("重叠区为 0,无从校验")
        }
        if (candidateBytes <= overlapBytes) {
            return ResumePlan.Skip("候选 ${candidateBytes}B 不足一个重叠区 ${overlapBytes}B")
        }
        // For example, a 102400-byte candidate with a 32768-byte overlap resumes at 69632, so the
        // last 32768 candidate bytes are received again.
        return ResumePlan.Verify(
            newOffset = candidateBytes - overlapBytes,
            overlapBytes = overlapBytes,
            candidateBytes = candidateBytes
        )
    }
}
