package com.bravavio.aiows.android.trans.speaker

import com.bravavio.aiows.android.common.network.bean.CardVo
import com.bravavio.aiows.android.common.network.bean.ConfirmedSelfSpeakerLabel
import com.bravavio.aiows.android.common.network.bean.RawTranscriptSegment
import com.bravavio.aiows.android.common.network.bean.getEffectiveSpeakerId

fun CardVo.applyingSpeakerIdentityReceipt(
    names: Map<String, String>,
    confirmedNames: Collection<String> = emptyList(),
    confirmedRoles: Collection<String> = emptyList(),
    contactIds: Map<String, String> = emptyMap(),
): CardVo {
    // A card missing payload, info or speakers is returned unchanged.
    val body = payload ?: return this
    val info = body.info ?: return this
    val speakers = info.speakers ?: return this
    // Self labels whose speaker this receipt touched are dropped; all others survive.
    val receiptEmbeddings = (names.keys + contactIds.keys)
        .mapTo(HashSet()) { labelReceiptIdentity(it) }
    // Ids compare in canonical form, so "spk_1" in the receipt drops a self label stored as "1";
    // an empty remainder becomes null.
    val stableSelfLabels = confirmedSelfSpeakerLabels
        ?.filterNot { receiptEmbeddings.contains(labelReceiptIdentity(it.speakerId)) }
        ?.takeIf { it.isNotEmpty() }
    return copy(
        payload = body.copy(
            info = info.copy(
                speakers = speakers.map { speaker ->
                    val key = speaker.speakerId
                    // Any mention by name, confirmation or contact marks the speaker as manually
                    // confirmed with high confidence.
                    val confirmed =
                        names.containsKey(key) || confirmedNames.contains(key) ||
                            contactIds.containsKey(key)
                    // Without a receipt name the speaker keeps its current name.
                    val confirmedName = names[key]
                    speaker.copy(
                        name = confirmedName ?: speaker.name,
                        // A receipt contact id wins; a speaker renamed to a different name drops
                        // its previous contact, otherwise the contact is kept.
                        contactCardId = contactIds[key]
                            ?: if (confirmedName != null && confirmedName != speaker.name) {
                                // The old contact no longer matches the new name.
                                null
                            } else {
                                speaker.contactCardId
                            },
                        nameConfidence = if (confirmed) "high" else speaker.nameConfidence,
                        source = if (confirmed) "manual" else speaker.source,
                        roleSource = if (confirmedRoles.contains(key)) {
                            "manual"
                        } else {
                            // Role source changes only for roles listed in confirmedRoles,
                            // independent of name confirmation.
                            speaker.roleSource
                        },
                    )
                },
            ),
        ),
        confirmedSelfSpeakerLabels = stableSelfLabels,
    )
}

// Canonical form for matching receipt ids: numbered `spk` aliases reduce to their number, other
// ids stay as they are.
private val numericSpeakerAlias = Regex("spk[_-]?([0-9]+)", RegexOption.IGNORE_CASE)

fun labelReceiptIdentity(id: String): String {
    // Leading colons are stripped after trimming, e.g. ":spk-7" becomes "spk-7" and then "7".
    val trimmed = id.trim().trimStart(':')
    // Ids that are not a whole spk alias come back trimmed and unchanged.
    return numericSpeakerAlias.matchEntire(trimmed)?.groupValues?.get(1) ?: trimmed
}

fun RawTranscriptSegment.applyingSingleSpeakerNameReceipt(
    name: String,
    replacementId: String?,
): RawTranscriptSegment {
    // A blank replacement id counts as none.
    val strictReferent = replacementId?.trim()?.takeIf { it.isNotEmpty() }
    // The first effective id is kept as originalSpeakerId and never overwritten; without a
    // replacement id, speakerId and speaker are cleared.
    return copy(
        originalSpeakerId = originalSpeakerId ?: getEffectiveSpeakerId(),
        speakerId = strictReferent?.let { speakerId },
        speakerIdOverride = strictReferent,
        speaker = strictReferent?.let { speaker },
        speakerName = name,
    )
}

/**
 * The identity an accepted edit applies to: the source id when applying to all speakers,
 * otherwise the trimmed replacement id, if any.
 */
fun acceptedSpeakerIdentity(
    sourceId: String?,
    applyToAll: Boolean,
    replacementId: String?,
): String? = if (applyToAll && !sourceId.isNullOrBlank()) sourceId
else replacementId?.trim()?.takeIf { it.isNotEmpty() }
