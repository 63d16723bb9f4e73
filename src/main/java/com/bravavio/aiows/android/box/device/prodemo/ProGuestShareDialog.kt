/*
 * Builds a dialog for creating, sending, copying and revoking a guest share link. Its buttons hand
 * work to the controller. show loads the shares, opens the dialog and collects
 * controller.guestShares into render. render maps each state to the status text and to which views
 * are shown or enabled. Dismissing the dialog cancels that collection. The rendering flag tells
 * user switch changes apart from changes made by render.
 */
package com.bravavio.aiows.android.box.device.prodemo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope

import com.google.android.material.button.MaterialButton
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ProGuestShareDialog(
    private val activity: AppCompatActivity,
    private val controller: ProGuestShareActions
) {
    /**
     * Turns 20dp into pixels, so density 2 gives 40px sides and 20px top and bottom.
     */
    private val padding = (20 * activity.resources.displayMetrics.density).toInt()
    private val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(padding, padding / 2, padding, padding / 2)
    }
    private val description = label(R.string.pro_guest_description)
    private val status = label(R.string.pro_guest_loading).apply {
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(activity.getColor(R.color.dd_accent))
        // A polite live region lets accessibility services announce each status change.
        accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    }
    private val link = label().apply { setTextIsSelectable(true) }
    private val expiry = label()
    private val audio = SwitchCompat(activity).apply {
        setText(R.string.pro_guest_allow_audio)
        // Starts checked, so a new share allows audio unless the user turns it off.
        isChecked = true
        setPadding(0, padding / 2, 0, padding / 2)
    }
    private val create = button(R.string.pro_guest_create, primary = true) { controller.createGuestShare(audio.isChecked) }
    private val copy = button(R.string.pro_guest_copy) {
        // Does nothing when guestUrl is null. The clip label reuses the dialog title.
        controller.guestUrl()?.let {
            activity.getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.pro_guest_title), it))
            Toast.makeText(activity, R.string.pro_guest_copied, Toast.LENGTH_SHORT).show()
        }
    }
    private val send = button(R.string.pro_guest_send, primary = true) {
        controller.guestUrl()?.let(::systemShare)
    }
    private val revoke = button(R.string.pro_guest_revoke) {
        // Asks for confirmation first; only the positive button calls revokeGuestShare.
        AlertDialog.Builder(activity)
            .setTitle(R.string.pro_guest_revoke)
            .setMessage(R.string.pro_guest_revoke_confirm)
            .setNegativeButton(R.string.pro_demo_cancel, null)
            .setPositiveButton(R.string.pro_guest_revoke) { _, _ -> controller.revokeGuestShare() }
            .show()
    }
    private val refresh = button(R.string.pro_guest_refresh) { controller.loadGuestShares() }
    private val legacy = button(R.string.pro_guest_login_share) {
        // The controller supplies the text through a callback, which is formatted into the share
        // body.
        controller.share {
            systemShare(activity.getString(R.string.pro_guest_login_share_body, it))
        }
    }
    private val dialog = AlertDialog.Builder(activity)
        .setTitle(R.string.pro_guest_title)
        .setView(ScrollView(activity).apply { addView(content) })
        .setNegativeButton(R.string.pro_guest_close, null)
        .create()
    /**
     * True while render writes to the views, so the audio listener ignores isChecked changes that
     * render makes.
     */
    private var rendering = false
    private var collection: Job? = null

    init {
        // This order is the top-to-bottom order on screen.
        listOf(status, description, expiry, link, audio, create, send, copy, revoke, refresh, legacy)
            .forEach(content::addView)
        audio.setOnCheckedChangeListener { _, checked ->
            if (!rendering && controller.guestShares.value.grant?.active == true) controller.setGuestAudio(checked)
        }
        dialog.setOnDismissListener {
            // Runs on every dismissal, whether from Close, dismiss() or back, so render stops
            // receiving states.
            collection?.cancel()
            collection = null
        }
    }

    fun show() {
        controller.loadGuestShares()
        dialog.show()
        // The collection is launched after dialog.show, because render returns at once while the
        // dialog is not showing.
        collection = activity.lifecycleScope.launch { controller.guestShares.collect(::render) }
    }

    fun dismiss() = dialog.dismiss()

    private fun render(state: ProGuestShareState) {
        if (!dialog.isShowing) return
        rendering = true
        val supported = state.capabilities?.guestShares == true
        val grant = state.grant
        // Needs both the server flag and an expiry still in the future. An active grant whose
        // expiresAt has passed counts as expired.
        val active = grant?.active == true && grant.expiresAt.isAfter(Instant.now())
        try {
            // The first match wins. A revoked grant still reads as loading while busy, and a
            // failure hides every grant status.
            status.setText(
                when {
                    state.busy -> R.string.pro_guest_loading
                    state.failed -> R.string.pro_guest_failed
                    !supported -> R.string.pro_guest_not_available
                    grant?.status == "revoked" -> R.string.pro_guest_revoked
                    grant?.status == "expired" || grant?.active == true && !active -> R.string.pro_guest_expired
                    active -> R.string.pro_guest_ready
                    // With no meetingId the hint asks the user to prepare first; otherwise it
                    // invites creating a share.
                    state.meetingId == null -> R.string.pro_guest_prepare_hint
                    else -> R.string.pro_guest_create_hint
                }
            )
            description.isVisible = supported
            // The URL is shown only for a live grant and hidden after a failure.
            link.text = if (active && !state.failed) grant.url else ""
            link.isVisible = link.text.isNotBlank()
            // Shown for any grant, revoked ones included. The date is formatted in the device time
            // zone with the app locale.
            expiry.text = grant?.let {
                activity.getString(
                    R.string.pro_guest_expires,
                    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", AppLocaleResolver.effectiveLocale())
                        .withZone(ZoneId.systemDefault()).format(it.expiresAt)
                )
            }.orEmpty()
            expiry.isVisible = expiry.text.isNotBlank() && !state.failed
            audio.isVisible = supported
            audio.isEnabled = supported && !state.busy && !state.failed
            // Syncs the switch to the grant while rendering is true. With no grant, the user's
            // choice is kept.
            if (grant != null) audio.isChecked = grant.allowAudio
            // Create and the copy, send and revoke buttons are never visible together for a
            // supported state.
            create.isVisible = supported && !active
            create.isEnabled = !state.busy && !state.failed
            listOf(copy, send, revoke).forEach {
                it.isVisible = supported && active
                it.isEnabled = !state.busy && !state.failed
            }
            // The login share fallback appears only when guest shares are unsupported and nothing
            // is loading or failed.
            legacy.isVisible = !supported && !state.busy && !state.failed
            // Refresh is the only way to retry after a failure.
            refresh.isVisible = state.failed
            refresh.isEnabled = !state.busy
        } finally {
            // Reset in finally so a throwing view call cannot leave the audio listener muted.
            rendering = false
        }
    }

    private fun label(textRes: Int? = null) = TextView(activity).apply {
        textRes?.let(::setText)
        textSize = 13f
        setTextColor(activity.getColor(R.color.dd_text_title))
        setPadding(0, padding / 4, 0, padding / 4)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Buttons are outlined by default. Primary ones get the accent fill, white text and no stroke.
     */
    private fun button(textRes: Int, primary: Boolean = false, action: () -> Unit) =
        MaterialButton(
            activity,
            null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle
        ).apply {
            setText(textRes)
            isAllCaps = false
            if (primary) {
                backgroundTintList = ColorStateList.valueOf(
                    activity.getColor(R.color.dd_accent)
                )
                setTextColor(activity.getColor(android.R.color.white))
                strokeWidth = 0
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setOnClickListener { action() }
        }

    private fun systemShare(text: String) {
        // Skips the chooser when a callback arrives after the dialog closed or while the activity
        // is finishing or destroyed.
        if (!dialog.isShowing || activity.isFinishing || activity.isDestroyed) return
        activity.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                },
                activity.getString(R.string.pro_guest_send)
            )
        )
    }
}
