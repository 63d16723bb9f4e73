/*
 * Links an action item's assigneeSpeakerId to an entry in people by trimmed speaker id, and
 * derives the assignee's display name, role translation pair, editable id and pending flag from
 * that entry. When several people share an id, the first one is used. Every method treats a blank
 * or unmatched id as no speaker. resolve then keeps the server's trimmed assignee text, while the
 * others return null or false. Labels, label sources and badges all come from
 * SpeakerDisplayPolicy.
 */
package com.bravavio.aiows.android.trans.view.detail

import com.bravavio.aiows.android.common.network.bean.ActionItem
import com.bravavio.aiows.android.common.network.bean.PersonData
import com.bravavio.aiows.android.trans.speaker.SpeakerDisplayPolicy
import com.bravavio.aiows.android.trans.speaker.SpeakerLabelSource
import com.bravavio.aiows.android.trans.speaker.toSpeakerJudgment

/** 行动项归属名的解析入口；说话人显示名统一交给 [SpeakerDisplayPolicy] 解析。 */
internal object ActionItemAssigneeResolver {

  /** 解析归属显示名：assigneeSpeakerId 命中 people 中的说话人时由 SpeakerDisplayPolicy 解析，
   * 否则保留服务端的 assignee。[numberedPlaceholderFormat] 为编号占位名的格式，可为 null。 */
  @JvmOverloads
  fun resolve(
    item: ActionItem,
    people: List<PersonData>?,
    numberedPlaceholderFormat: String? = null,
    unnamedSpeakerLabel: (Int) -> String,
  ): String? {
    // A blank or whitespace-only server assignee becomes null, so resolve can return null when
    // nothing matches.
    var name = item.assignee?.trim()?.takeIf(String::isNotEmpty)
    item.assigneeSpeakerId
      ?.trim()
      ?.takeIf(String::isNotEmpty)
      ?.let { speakerId ->
        val index = people?.indexOfFirst { it.speakerId?.trim() == speakerId } ?: -1
        // The people null check is redundant with index >= 0, but it lets people be smart-cast for
        // indexing.
        if (index >= 0 && people != null) {
          val speaker = people[index]
          // 说话人无名字、角色与自我标注时，保留服务端的归属名。
          name = if (speaker.name.isNullOrBlank() && speaker.role.isNullOrBlank() &&
            speaker.currentSelfLabel == null && !name.isNullOrBlank()
          ) {
            name
          } else {
            // The placeholder number is 1-based: the third entry in people gets
            // unnamedSpeakerLabel(3).
            val unnamedLabel = unnamedSpeakerLabel(index + 1)
            SpeakerDisplayPolicy.resolve(
              displayName = speaker.name,
              judgment = speaker.toSpeakerJudgment(),
              placeholderFallback = { unnamedLabel },
              numberedPlaceholderFormat = numberedPlaceholderFormat,
            ).label
          }
        }
      }
    return name
  }

  /** 说话人标签来自角色时，返回（"insight-role:" 标识，角色显示名）；否则返回 null。 */
  fun roleTranslation(item: ActionItem, people: List<PersonData>?): Pair<String, String>? {
    val speakerId = item.assigneeSpeakerId?.trim()?.takeIf(String::isNotEmpty) ?: return null
    val index = people?.indexOfFirst { it.speakerId?.trim() == speakerId } ?: -1
    if (index < 0) return null
    val speaker = checkNotNull(people)[index]
    // The fallback only affects the placeholder text, so an empty fallback is enough when only the
    // label source is checked.
    if (SpeakerDisplayPolicy.resolve(speaker.name, speaker.toSpeakerJudgment()) { "" }.labelSource !=
      SpeakerLabelSource.ROLE
    ) return null
    // A non-blank roleDisplay wins over role, and when both are blank there is no pair even though
    // the source is ROLE.
    val role = speaker.roleDisplay?.takeUnless { it.isBlank() }
      ?: speaker.role?.takeUnless { it.isBlank() }
      ?: return null
    return "insight-role:${SpeakerInsightPolicy.aiNoteTranslationIdentity(speaker, index)}" to role
  }


  fun speakerId(item: ActionItem, people: List<PersonData>?): String? {
    val speakerId = item.assigneeSpeakerId?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // Returns the matched entry's trimmed id, which equals the trimmed input. It is null when
    // people is null or has no match.
    return people?.firstOrNull { it.speakerId?.trim() == speakerId }?.speakerId?.trim()
  }

  fun isPending(item: ActionItem, people: List<PersonData>?): Boolean {
    val speakerId = item.assigneeSpeakerId?.trim()?.takeIf(String::isNotEmpty) ?: return false
    val speaker = people?.firstOrNull { it.speakerId?.trim() == speakerId } ?: return false
    return SpeakerDisplayPolicy
      .resolve(speaker.name, speaker.toSpeakerJudgment()) { "" }
      .badge.isPending
  }
}
