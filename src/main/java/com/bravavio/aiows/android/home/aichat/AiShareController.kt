/*
 * Shares either one AI reply or a whole conversation through the system chooser, as text plus a
 * rendered card image. Each entry point builds a Snapshot of label, title and body and may fetch a
 * public link through ShareLinkRepository. sendSnapshot then runs a coroutine that renders the
 * card, shows the preview overlay and starts the chooser. The entry points set shareInFlight, and
 * only sendSnapshot's finally clears it, so other requests are dropped while a share is running.
 * previewOverlay tracks the overlay on screen, and a per-overlay lifecycle observer dismisses it.
 */
package com.bravavio.aiows.android.home.aichat

import android.content.ClipData
import android.content.Context
import android.content.Intent

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.Message
import com.bravavio.aiows.android.common.utils.ToastHelper
import com.bravavio.aiows.android.home.actions.ShareLinkRepository
import com.bravavio.aiows.android.home.actions.ShareLinkResult
import com.bravavio.aiows.android.home.actions.ShareTarget

import kotlinx.coroutines.launch

/**
 * Orchestrates the "share this AI content" flow.
 *
 * Entry points:
 *  - [shareReply] mounts a single AI reply as a shareable card
 *  - [shareConversation] mounts the entire visible conversation
 *
 * For each request the controller:
 *  1. Collects the displayable text (never raw markdown)
 *  2. Picks a card title (rule-of-thumb: markdown heading → conversation
 *     title → citation → first sentence → localized fallback)
 *  3. Fetches a public share link; on failure a toast is shown and the
 *     content is shared without a link
 *  4. Renders a [ShareCardRenderer] card image
 *  5. Shows a preview overlay *underneath* the system sharing chooser so
 *     the user still has visual context while they pick a target app
 *
 * The overlay is dismissed once the user returns from the chooser, or
 * when the host lifecycle is destroyed.
 */
class AiShareController(
  private val context: Context,
  private val lifecycleOwner: LifecycleOwner,
) {

  /**
   * The overlay on screen, if any. showOverlay dismisses and replaces it, and an observer clears
   * it only while it still points at that observer's own overlay.
   */
  private var previewOverlay: SharePreviewOverlay? = null
  /**
   * Set by shareReply and shareConversation and cleared only in sendSnapshot's finally, so any
   * call made while it is true returns without doing anything.
   */
  private var shareInFlight = false

  fun shareReply(message: Message.TextMessage, channelId: String, conversationTitle: String?) {
    val body = AiReplyRenderer.extractPlainTextForCopy(message.localizedText(context))
    // A blank reply returns before the flag is set and shows no toast, unlike shareConversation.
    if (body.isBlank() || shareInFlight) return
    shareInFlight = true

    val targetId = message.messageId
    // If either the message id or the channel id is blank there is no link target, and the reply
    // is shared without a link and without the "sent without link" toast.
    val target = if (!targetId.isNullOrBlank() && channelId.isNotBlank()) {
      ShareTarget.AiReply(channelId = channelId, messageId = targetId)
    } else null

    val label = context.getString(R.string.ai_share_preview_label_reply)
    val title = replyTitle(message = message, conversationTitle = conversationTitle, body = body)

    val snapshot = Snapshot(label = label, title = title, body = body)

    if (target == null) {
      sendSnapshot(snapshot, shareUrl = null)
      return
    }

    withPublicLink(
      target = target,
      onUnavailable = {
        ToastHelper.showMessage(context, context.getString(R.string.ai_share_sent_without_link))
        sendSnapshot(snapshot, shareUrl = null)
      },
      onReady = { url -> sendSnapshot(snapshot, shareUrl = url) },
    )
  }

  fun shareConversation(
    channelId: String,
    conversationTitle: String,
    messages: List<Message>,
  ) {
    // The busy check comes before the text is built, so a busy controller shows no "nothing to
    // share" toast.
    if (shareInFlight) return
    val body = buildConversationText(messages)
    if (body.isBlank()) {
      ToastHelper.showMessage(context, context.getString(R.string.ai_share_nothing_to_share))
      return
    }
    shareInFlight = true

    val label = context.getString(R.string.ai_share_preview_label_conversation)
    val title = conversationTitle
    val snapshot = Snapshot(label = label, title = title, body = body)

    withPublicLink(
      target = ShareTarget.AiConversation(channelId = channelId),
      onUnavailable = {
        ToastHelper.showMessage(context, context.getString(R.string.ai_share_sent_without_link))
        sendSnapshot(snapshot, shareUrl = null)
      },
      onReady = { url -> sendSnapshot(snapshot, shareUrl = url) },
    )
  }

  /**
   * The finally block clears the guard even when rendering or startActivity throws, or when the
   * lifecycle scope is cancelled.
   */
  private fun sendSnapshot(snapshot: Snapshot, shareUrl: String?) {
    lifecycleOwner.lifecycleScope.launch {
      try {
        launchChooser(snapshot, shareUrl)
      } finally {
        shareInFlight = false
      }
    }
  }

  private suspend fun launchChooser(snapshot: Snapshot, shareUrl: String?) {
    val cardUri = ShareCardRenderer.render(
      context = context,
      label = snapshot.label,
      title = snapshot.title,
      body = snapshot.body,
    )

    val chooserIntent: Intent = Intent(Intent.ACTION_SEND).apply {
      type = "text/plain"
      putExtra(Intent.EXTRA_SUBJECT, snapshot.title)
      putExtra(Intent.EXTRA_TITLE, snapshot.title)
      // When a non-blank URL is present, the text carries only the URL and not the body. Otherwise
      // the full body is sent.
      putExtra(Intent.EXTRA_TEXT, shareUrl?.takeIf { it.isNotBlank() } ?: snapshot.body)
      // If the renderer returns null, only text is shared. Otherwise the card is attached as
      // ClipData with a read grant so the receiving app can open the URI.
      if (cardUri != null) {
        clipData = ClipData.newUri(context.contentResolver, snapshot.title, cardUri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
    }

    // The overlay is shown before the chooser starts, so it is already in place underneath the
    // chooser.
    showOverlay(snapshot)
    context.startActivity(
      Intent.createChooser(chooserIntent, context.getString(R.string.ai_share_title)),
    )
  }

  private fun showOverlay(snapshot: Snapshot) {
    // Dismisses any earlier overlay so that two previews never stack.
    previewOverlay?.dismiss()
    val overlay = SharePreviewOverlay(context)
    previewOverlay = overlay
    overlay.show(snapshot.label, snapshot.title, snapshot.body)

    // Each overlay gets its own observer, and the observer removes itself once it has dismissed
    // that overlay.
    val observer = object : DefaultLifecycleObserver {
      private var sentChooser = false

      override fun onPause(owner: LifecycleOwner) {
        // When the activity pauses after we've fired the chooser, we're
        // handing off to the system sheet. Mark the intent so the next
        // onResume knows we came back from the chooser, not from some
        // unrelated redisplay.
        sentChooser = true
      }

      // addObserver replays events up to the current state, so a host that is already resumed
      // calls onResume at once. sentChooser ignores that call until a real pause has happened.
      override fun onResume(owner: LifecycleOwner) {
        if (!sentChooser) return
        overlay.dismiss()
        // The identity check keeps a newer overlay from being unset by an older observer.
        if (previewOverlay === overlay) previewOverlay = null
        owner.lifecycle.removeObserver(this)
      }

      override fun onDestroy(owner: LifecycleOwner) {
        overlay.dismiss()
        if (previewOverlay === overlay) previewOverlay = null
        owner.lifecycle.removeObserver(this)
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
  }

  private fun withPublicLink(
    target: ShareTarget,
    onUnavailable: () -> Unit,
    onReady: (String) -> Unit,
  ) {
    // The fetch runs in the lifecycle scope, and exactly one of the two callbacks receives the
    // result.
    lifecycleOwner.lifecycleScope.launch {
      when (val result = ShareLinkRepository.fetchShareLink(target)) {
        is ShareLinkResult.Success -> onReady(result.url)
        is ShareLinkResult.Failed -> onUnavailable()
      }
    }
  }

  // ── Title pipeline ───────────────────────────────────────────────────────

  private fun replyTitle(
    message: Message.TextMessage,
    conversationTitle: String?,
    body: String,
  ): String {
    // Heading detection needs the raw markdown because body has already been converted to plain
    // text.
    val rawMarkdown = message.localizedText(context)
    markdownHeading(rawMarkdown)?.let { return it }

    if (!conversationTitle.isNullOrBlank()) return conversationTitle

    // Takes the first citation whose title is not blank, skipping citations with null or blank
    // titles.
    val citationTitle = message.citations.firstNotNullOfOrNull { citation ->
      citation.title?.takeIf { it.isNotBlank() }
    }
    if (!citationTitle.isNullOrBlank()) return citationTitle

    firstSentence(body)?.let { return it }
    return context.getString(R.string.ai_share_default_reply_title)
  }

  /**
   * Only the first HEADING_SCAN_LINES lines are checked. For example, "  ## Summary " yields
   * "Summary", while "#Summary" without a space does not match.
   */
  private fun markdownHeading(text: String): String? {
    return text.lineSequence()
      .take(HEADING_SCAN_LINES)
      .mapNotNull { line ->
        HEADING_REGEX.find(line.trim())?.groupValues?.get(1)?.trim()
      }
      .firstOrNull { it.isNotBlank() }
  }

  private fun firstSentence(body: String): String? {
    val cleaned = body.trimStart()
    if (cleaned.isBlank()) return null
    // A delimiter at index 0 is not treated as a sentence end, so the whole text is used. For
    // example, "Hello world. More" gives "Hello world".
    val terminatorIndex = cleaned.indexOfFirst { it in SENTENCE_DELIMITERS }
    val candidate = if (terminatorIndex > 0) cleaned.take(terminatorIndex) else cleaned
    val trimmed = candidate.trim()
    if (trimmed.isBlank()) return null
    // A 30-character sentence is cut to 24 characters, trailing spaces are trimmed and "…" is
    // added, so a title is at most 25 characters.
    return if (trimmed.length > TITLE_MAX_LENGTH) {
      trimmed.take(TITLE_MAX_LENGTH).trimEnd() + "…"
    } else {
      trimmed
    }
  }

  // ── Conversation body builder ────────────────────────────────────────────

  private fun buildConversationText(messages: List<Message>): String {
    val userLabel = context.getString(R.string.ai_share_speaker_you)
    val aiLabel = context.getString(R.string.ai_share_speaker_hera)

    val lines = messages.asReversed().mapNotNull { message ->
      when (message) {
        is Message.SendTextMessage -> message.text
          ?.takeIf { it.isNotBlank() }
          ?.let { "$userLabel: ${it.trim()}" }
        is Message.SendAudioMessage -> message.text
          ?.takeIf { it.isNotBlank() }
          ?.let { "$userLabel: ${it.trim()}" }
        is Message.TextMessage -> {
          // Local notices are left out of the shared text.
          if (message.isLocalNotice) null else {
            val text = AiReplyRenderer.extractPlainTextForCopy(message.localizedText(context))
            if (text.isBlank()) null else "$aiLabel: $text"
          }
        }
        is Message.NoteCard -> message.title?.takeIf { it.isNotBlank() }
        is Message.TodoCard -> message.title?.takeIf { it.isNotBlank() }
        // System / waiting / loading rows are never part of the shareable story.
        is Message.WaitState,
        is Message.LoadingMore,
        is Message.NoMoreDataMessage,
        -> null
      }
    }

    // Entries are separated by a blank line.
    return lines.joinToString(separator = "\n\n")
  }

  /**
   * Holds the fields that the overlay and the card renderer both show.
   */
  private data class Snapshot(
    val label: String,
    val title: String,
    val body: String,
  )

  private companion object {
    /**
     * Matches one to six leading '#' characters followed by whitespace, and captures the rest of
     * the line as the heading.
     */
    val HEADING_REGEX = Regex("^#{1,6}\\s+(.+)$")
    const val HEADING_SCAN_LINES = 3
    const val TITLE_MAX_LENGTH = 24
    /**
     * Covers both full-width CJK punctuation and ASCII punctuation, plus newline, so the first
     * line ends the first sentence.
     */
    val SENTENCE_DELIMITERS = charArrayOf('。', '！', '？', '\n', '.', '!', '?', '；', ';')
  }
}
