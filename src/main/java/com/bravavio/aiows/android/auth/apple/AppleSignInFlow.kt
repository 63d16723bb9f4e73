package com.bravavio.aiows.android.auth.apple

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import com.bravavio.aiows.android.auth.identity.BindAttemptFlags
import com.bravavio.aiows.android.common.network.ApiOrigin

/**
 * Drives the web-based Apple sign-in flow.
 *
 * start(A)         -> opens the Apple authorize URL in a Custom Tab (or a plain browser)
 *                     and remembers A as the Activity to return to.
 * onRedirect(S)    -> stores the parsed return payload and tells the caller which
 *                     Activity should handle it.
 * consumeResult(A) -> Activity A asks for the outcome:
 *                       - Ticket(ticket, rawNonce, expectedState, bindAttemptFlags)
 *                       - Cancelled  (user cancelled)
 *                       - Failed(error)
 *                       - AwaitingRedirect if the flow was started but no redirect arrived yet
 *                       - NonePending if there is no flow for A
 */
object AppleSignInFlow {

    private const val TAG = "AppleSignInFlow"
    // A started flow is dropped after 10 minutes.
    private const val PENDING_TTL_MS = 10 * 60_000L
    // Custom Tabs service action, used to find browsers that support Custom Tabs.
    private const val ACTION_CUSTOM_TABS_CONNECTION =
        "android.support.customtabs.action.CustomTabsService"

    sealed class RedirectOutcome {
        data class Ticket(
            val ticket: String,
            val rawNonce: String,
            val expectedState: String,
            val bindAttemptFlags: BindAttemptFlags,
        ) : RedirectOutcome()
        object Cancelled : RedirectOutcome()
        data class Failed(val error: String) : RedirectOutcome()
        object NonePending : RedirectOutcome()
        /** Flow started but no redirect received yet. */
        object AwaitingRedirect : RedirectOutcome()
    }

    private data class Pending(
        val rawNonce: String,
        val state: String,
        val returnTo: Class<out Activity>,
        val bindAttemptFlags: BindAttemptFlags,
        val startedAt: Long,
    )

    @Volatile private var pending: Pending? = null
    @Volatile private var redirect: AppleAuthContract.ReturnPayload? = null
    @Volatile private var lastInitiator: Class<out Activity>? = null

    /**
     * Begin the flow from [activity]. Returns false if no launchable browser is installed.
     *
     * Tries a Custom Tab in a browser that supports it first, then a plain browser.
     */
    fun start(
        activity: Activity,
        bindAttemptFlags: BindAttemptFlags = BindAttemptFlags(),
    ): Boolean {
        // Nonce and state are fresh tokens on every start; the raw nonce stays on the device and
        // is handed back with the ticket.
        val rawNonce = AppleAuthContract.generateToken()
        val state = AppleAuthContract.generateToken()
        val url = AppleAuthContract.buildAuthorizeUrl(ApiOrigin.value, state, rawNonce)
        val uri = Uri.parse(url)

        val cctPackage = resolveCustomTabsPackage(activity)
        Log.i("AppleSignInFlow", "Apple authorize launching via ${cctPackage ?: "plain browser (no Custom Tabs provider)"}")

        // The plain browser is tried when no Custom Tabs provider was found or when launching the
        // Custom Tab throws ActivityNotFoundException.
        val launched =
            cctPackage?.let { launchCustomTab(activity, uri, it) } == true ||
                launchPlainBrowser(activity, uri)

        if (!launched) {
            Log.w(TAG, "No browser available for Apple sign-in")
            return false
        }

        // Pending state is only recorded after a browser actually launched; a failed start leaves
        // any earlier flow untouched.
        pending = Pending(rawNonce, state, activity.javaClass, bindAttemptFlags, SystemClock.elapsedRealtime())
        // Clears a redirect left over from an earlier attempt so it cannot be paired with the new
        // state and nonce.
        redirect = null
        lastInitiator = activity.javaClass
        return true
    }

    /**
     * Lists the browsers that can open an https link and returns the first one that
     * provides the Custom Tabs service, or null to use the plain browser fallback.
     */
    private fun resolveCustomTabsPackage(context: Context): String? = try {
        val pm = context.packageManager
        // The https probe only lists which browsers exist; the authorize URL itself is not used
        // here.
        val browsers = pm.queryIntentActivities(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com"))
                .addCategory(Intent.CATEGORY_BROWSABLE),
            0,
        ).mapNotNull { it.activityInfo?.packageName }.distinct()

        val withProvider = browsers.firstOrNull { pkg ->
            pm.resolveService(
                Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(pkg),
                0,
            ) != null
        }
        Log.i("AppleSignInFlow", "Browsers visible=$browsers, customTabsProvider=$withProvider")
        withProvider
    } catch (e: Exception) {
        Log.w("AppleSignInFlow", "resolve Custom Tabs package failed: ${e.javaClass.simpleName}")
        null
    }

    private fun launchCustomTab(activity: Activity, uri: Uri, pkg: String): Boolean {
        return try {
            val intent = CustomTabsIntent.Builder().setShowTitle(false).build()
            intent.intent.setPackage(pkg)
            intent.launchUrl(activity, uri)
            true
        } catch (e: ActivityNotFoundException) {
            Log.w("AppleSignInFlow", "Custom Tab launch failed on $pkg: ${e.javaClass.simpleName}")
            false
        }
    }

    private fun launchPlainBrowser(activity: Activity, uri: Uri): Boolean {
        return try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (e: ActivityNotFoundException) {
            Log.w("AppleSignInFlow", "Plain browser launch failed: ${e.javaClass.simpleName}")
            false
        }
    }

    /** Drops the pending flow and the remembered initiator if they belong to [caller]. */
    fun abandon(caller: Class<out Activity>) {
        // Only the owning Activity can drop the flow, so another screen cannot cancel it.
        if (pending?.returnTo == caller) {
            Log.i("AppleSignInFlow", "Apple flow abandoned by ${caller.simpleName}")
            pending = null
            redirect = null
        }
        if (lastInitiator == caller) lastInitiator = null
    }

    /**
     * Called with the Apple return link. Stores the payload if a flow is pending and
     * returns the Activity class that should handle it.
     */
    fun onRedirect(uriString: String): Class<out Activity>? {
        val payload = AppleAuthContract.parseReturnUri(uriString)
        Log.i("AppleSignInFlow", "Apple redirect received: hasTicket=${payload.ticket != null} error=${payload.error}")
        // A redirect that arrives with no pending flow is parsed and logged but not stored, so it
        // can never produce a ticket.
        if (pending != null) redirect = payload
        // Falls back to the last initiator so a late or repeated redirect still reopens the screen
        // that started the flow, even after pending was cleared.
        return pending?.returnTo ?: lastInitiator
    }

    /**
     * Called from the initiating Activity. Returns the outcome when ready;
     * AwaitingRedirect if no redirect arrived yet.
     */
    fun consumeResult(caller: Class<out Activity>): RedirectOutcome {
        val p = pending ?: return RedirectOutcome.NonePending
        if (p.returnTo != caller) return RedirectOutcome.NonePending
        // The age check runs before the redirect check, so a flow older than 10 minutes is dropped
        // even if its redirect already arrived. elapsedRealtime keeps counting through deep sleep
        // and ignores wall-clock changes, so an expired flow cannot be revived by changing the
        // clock.
        if (SystemClock.elapsedRealtime() - p.startedAt > PENDING_TTL_MS) {
            Log.i("AppleSignInFlow", "Apple flow expired, dropping pending")
            pending = null
            redirect = null
            return RedirectOutcome.NonePending
        }
        val r = redirect ?: return RedirectOutcome.AwaitingRedirect

        // Pending and redirect are cleared before building the outcome, so each redirect yields
        // exactly one non-waiting result; a second call returns NonePending.
        pending = null
        redirect = null

        // Order matters: cancellation is checked before the generic error, and the error before a
        // missing ticket, so a cancelled redirect never shows up as Failed.
        return when {
            AppleAuthContract.isUserCancelled(r.error) -> RedirectOutcome.Cancelled
            r.error != null -> RedirectOutcome.Failed(r.error)
            r.ticket == null -> RedirectOutcome.Failed("missing_ticket")
            // The returned state must equal the one generated in start; a redirect from any other
            // or older authorize request ends as a failure instead of a ticket.
            r.state != p.state -> RedirectOutcome.Failed("state_mismatch")
            else -> RedirectOutcome.Ticket(r.ticket, p.rawNonce, p.state, p.bindAttemptFlags)
        }
    }
}
