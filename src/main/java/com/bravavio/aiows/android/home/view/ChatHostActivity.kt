/*
 * Hosts the chat screen in its own activity, which opens with a circular reveal growing from a
 * window point the caller passes and closes by shrinking back to it. The static start method
 * builds the intent from optional recording, channel, search and prefill values. onCreate copies
 * those values into fields that the chat fragment reads through the getters. The fragment is added
 * only from the accept callback of the AI consent gate, and declining finishes the activity.
 * Results from the recents screen are routed back into the fragment as either a new session or a
 * chosen conversation.
 */
package com.bravavio.aiows.android.home.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModelProvider
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.auth.ProxyAuthManager
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.dialog.AiConsentGate
import com.bravavio.aiows.android.common.dialog.FigDialog
import com.bravavio.aiows.android.databinding.ActivityChatHostBinding
import com.bravavio.aiows.android.home.viewmodel.HomeViewModel
import com.bravavio.aiows.android.home.viewmodel.HomeViewModelFactory
import kotlin.math.hypot

class ChatHostActivity : BaseActivity() {

    companion object {
        private const val ENTER_DURATION = 320L
        private const val EXIT_DURATION  = 240L

        /**
         * Int.MIN_VALUE marks a missing origin, and hasRevealOrigin needs both coordinates to
         * differ from it. Callers that omit them get an open and close with no reveal and no
         * window transition.
         */
        private const val INVALID_COORD = Int.MIN_VALUE
        private const val TAB_INDEX_CHAT = 1
        private const val TAB_SRC_USER_CLICK = 0
        private const val EXTRA_REVEAL_X        = "reveal_x"
        private const val EXTRA_REVEAL_Y        = "reveal_y"
        private const val EXTRA_RECORDING_ID    = "recording_id"
        private const val EXTRA_CHANNEL_ID      = "channel_id"
        private const val EXTRA_SEARCH_QUERY    = "search_query"
        private const val EXTRA_PREFILL_TEXT    = "prefill_text"
        private const val EXTRA_OPEN_SEARCH     = "open_meeting_search"
        private const val EXTRA_FIXTURE         = "fixture"
        private const val EXTRA_UI_TESTING      = "ui_testing"
        /**
         * Every fragment lookup in this class uses this tag to find the ChatFragment placed by
         * setupChatFragment.
         */
        const val TAG_CHAT                      = "chat"

        /**
         * @param originX   window x of the reveal origin
         * @param originY   window y of the reveal origin
         * @param recordingId  optional recording the chat is bound to; required
         *                     for [openSearch] to take effect.
         */
        fun start(
            ctx: Context,
            originX: Int = INVALID_COORD,
            originY: Int = INVALID_COORD,
            recordingId: String? = null,
            channelId: String? = null,
            searchQuery: String? = null,
            prefillText: String? = null,
            openSearch: Boolean = false,
        ) {
            val intent = Intent(ctx, ChatHostActivity::class.java).apply {
                putExtra(EXTRA_REVEAL_X, originX)
                putExtra(EXTRA_REVEAL_Y, originY)
                if (recordingId != null) putExtra(EXTRA_RECORDING_ID, recordingId)
                if (channelId != null) putExtra(EXTRA_CHANNEL_ID, channelId)
                if (searchQuery != null) putExtra(EXTRA_SEARCH_QUERY, searchQuery)
                if (prefillText != null) putExtra(EXTRA_PREFILL_TEXT, prefillText)
                // The open-search flag is written only with a non-blank recording id, and
                // consumeInitialSearchOpen checks the same condition again when it reads the flag.
                if (openSearch && !recordingId.isNullOrBlank()) putExtra(EXTRA_OPEN_SEARCH, true)
                // Propagate fixture / ui-testing flags from the calling activity.
                // If ctx is not an Activity the flags are simply omitted.
                (ctx as? Activity)?.intent?.let { callerIntent ->
                    callerIntent.getStringExtra(EXTRA_FIXTURE)?.let { putExtra(EXTRA_FIXTURE, it) }
                    if (callerIntent.getBooleanExtra(EXTRA_UI_TESTING, false)) {
                        putExtra(EXTRA_UI_TESTING, true)
                    }
                }
            }
            ctx.startActivity(intent)
            // Disable any themed transition so our reveal is the only animation.
            (ctx as? Activity)?.overridePendingTransition(0, 0)
        }
    }

    private lateinit var binding: ActivityChatHostBinding
    private var consentDialog: FigDialog? = null

    private var revealCx = INVALID_COORD
    private var revealCy = INVALID_COORD
    /**
     * Set once the exit reveal starts and never cleared, so any later finish call skips the
     * animation.
     */
    private var isFinishingWithReveal = false
    internal var recordingId: String? = null
    private var initialChannelId: String? = null
    private var initialSearchQuery: String? = null
    private var prefillText: String? = null

    /**
     * Registered as a property initializer, so the launcher exists before the activity reaches
     * STARTED, as the result API requires.
     */
    private val recentsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) return@registerForActivityResult
        val chat = supportFragmentManager.findFragmentByTag(TAG_CHAT) as? ChatFragment ?: return@registerForActivityResult
        val data = result.data ?: return@registerForActivityResult
        // Only a RESULT_OK result with data and an existing chat fragment has any effect. A true
        // "result_new_chat" wins over any channel id, and otherwise a non-null channel id opens
        // that history conversation.
        if (data.getBooleanExtra("result_new_chat", false)) {
            chat.requestNewSession()
        } else {
            data.getStringExtra("result_channel_id")
                ?.let { chat.requestHistoryConversation(it) }
        }
    }

    // Transparent, light-style system bars; content is drawn edge-to-edge.
    override fun onCreate(savedInstanceState: Bundle?) {
        com.aliyun.emas.apm.performance.ActivityInjector.onActivityPreCreated(this)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(
                Color.TRANSPARENT,
                Color.TRANSPARENT
            ),
            navigationBarStyle = SystemBarStyle.light(
                Color.TRANSPARENT,
                Color.TRANSPARENT
            )
        )
        // enableEdgeToEdge runs before super.onCreate, so the transparent bar styles are in place
        // before the content view is set.
        super.onCreate(savedInstanceState)
        binding = ActivityChatHostBinding.inflate(layoutInflater)
        setContentView(binding.root)

        revealCx = intent.getIntExtra(EXTRA_REVEAL_X, INVALID_COORD)
        revealCy = intent.getIntExtra(EXTRA_REVEAL_Y, INVALID_COORD)
        recordingId = intent.getStringExtra(EXTRA_RECORDING_ID)
        // Blank strings are stored as null, so these getters return either null or non-blank text.
        // recordingId is kept exactly as given, blank included.
        initialChannelId = intent.getStringExtra(EXTRA_CHANNEL_ID)?.takeIf { it.isNotBlank() }
        initialSearchQuery = intent.getStringExtra(EXTRA_SEARCH_QUERY)?.takeIf { it.isNotBlank() }
        prefillText = intent.getStringExtra(EXTRA_PREFILL_TEXT)?.takeIf { it.isNotBlank() }

        // edge-to-edge: pad bottom for the gesture / 3-button bar
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the bottom inset is applied, and only to the fragment container. The insets are
            // returned rather than consumed, so child views still receive them.
            binding.fragmentContainer.updatePadding(bottom = bars.bottom)
            insets
        }

        // After recreation the fragment manager restores the tagged fragment, so the gate and
        // setup run only on a fresh start. The fragment is created inside the accept callback, so
        // it does not exist until consent is given.
        if (supportFragmentManager.findFragmentByTag(TAG_CHAT) == null) {
            consentDialog = AiConsentGate.ensureAccepted(
                this,
                {
                    setupChatFragment()
                },
                { finish() }
            )
        }

        // The root starts invisible, and the reveal is posted so that it runs after layout, when
        // the root's size and window location are known.
        if (hasRevealOrigin()) {
            binding.root.visibility = View.INVISIBLE
            binding.root.post { playEnterReveal() }
        }
        com.aliyun.emas.apm.performance.ActivityInjector.onActivityPostCreated(this)
    }

    /**
     * The user id is set before commitNow, which adds the fragment synchronously, so the fragment
     * sees that id when it is created. The tab index is updated afterwards.
     */
    private fun setupChatFragment() {
        val homeViewModel = ViewModelProvider(
            this,
            HomeViewModelFactory.forContext(this)
        ).get(HomeViewModel::class.java)
        // sync the current user id before the fragment is created.
        homeViewModel.updateCurrentUserId(
            ProxyAuthManager.getInstance(this).getCurrentUserId().orEmpty()
        )
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, ChatFragment.newInstance(), TAG_CHAT)
            .commitNow()
        // mark the chat tab as selected by user click.
        homeViewModel.updateTabIndex(Pair(TAB_INDEX_CHAT, TAB_SRC_USER_CLICK))
    }

    override fun onStart() {
        com.aliyun.emas.apm.performance.ActivityInjector.onActivityPreStarted(this)
        super.onStart()
        // Shows the gate again when consent is missing, no gate dialog is showing, and a chat
        // fragment already exists. The accept callback is empty because the fragment is already
        // present, while declining still finishes. With no fragment, the gate from onCreate is
        // responsible.
        if (!AiConsentGate.isAccepted()) {
            val dialog = consentDialog
            if (dialog == null || !dialog.isShowing) {
                if (supportFragmentManager.findFragmentByTag(TAG_CHAT) != null) {
                    consentDialog = AiConsentGate.ensureAccepted(
                        this,
                        { },
                        { finish() }
                    )
                }
            }
        }
        com.aliyun.emas.apm.performance.ActivityInjector.onActivityPostStarted(this)
    }

    override fun onDestroy() {
        com.aliyun.emas.apm.performance.ActivityInjector.onActivityPreDestroyed(this)
        // Dismissing here stops the consent dialog from outliving the activity's window.
        consentDialog?.dismiss()
        consentDialog = null
        super.onDestroy()
        com.aliyun.emas.apm.performance.ActivityInjector.onActivityPostDestroyed(this)
    }

    fun getRecordingId(): String? = recordingId

    fun getInitialChannelId(): String? = initialChannelId

    fun getInitialSearchQuery(): String? = initialSearchQuery

    /**
     * This is a one-shot read, because the extra is removed from the intent. With the flag set and
     * recordingId "r1", the first call returns true and every later call returns false.
     */
    fun consumeInitialSearchOpen(): Boolean {
        val shouldOpen = intent.getBooleanExtra(EXTRA_OPEN_SEARCH, false) && !recordingId.isNullOrBlank()
        intent.removeExtra(EXTRA_OPEN_SEARCH)
        return shouldOpen
    }

    fun getPrefillText(): String? = prefillText

    /**
     * Does nothing unless the chat fragment exists and allows conversation navigation. It passes
     * the current conversation and recording ids to the recents screen, whose result is handled by
     * recentsLauncher.
     */
    fun openRecents() {
        val chat = supportFragmentManager.findFragmentByTag(TAG_CHAT) as? ChatFragment
        if (chat?.allowConversationNavigation() != true) return
        recentsLauncher.launch(
            ChatRecentsActivity.intent(
                this,
                chat.currentConversationId(),
                recordingId
            )
        )
        overridePendingTransition(0, 0)
    }

    // ---- exit reveal ---------------------------------------------------

    override fun finish() {
        // Finishes at once if an exit reveal has already started, if there is no origin, or if the
        // root is detached. A second finish call during the animation therefore closes immediately
        // instead of starting another reveal.
        if (isFinishingWithReveal || !hasRevealOrigin() || !binding.root.isAttachedToWindow) {
            super.finish()
            overridePendingTransition(0, 0)
            return
        }
        isFinishingWithReveal = true
        playExitReveal {
            super.finish()
            overridePendingTransition(0, 0)
        }
    }

    private fun playEnterReveal() {
        val root = binding.root
        // A circular reveal cannot start on a detached view, so the root is just made visible
        // without animation.
        if (!root.isAttachedToWindow) {
            root.visibility = View.VISIBLE
            return
        }
        val (cx, cy) = revealCenterInRoot()
        val w = root.width
        val h = root.height
        val startRadius = 0f
        val endRadius = maxRevealRadius(w, h, cx, cy)

        root.visibility = View.VISIBLE
        val anim = ViewAnimationUtils.createCircularReveal(root, cx, cy, startRadius, endRadius)
        anim.duration = ENTER_DURATION
        anim.interpolator = DecelerateInterpolator()
        anim.start()
    }

    private fun playExitReveal(onEnd: () -> Unit) {
        val root = binding.root
        val (cx, cy) = revealCenterInRoot()
        val w = root.width
        val h = root.height
        val startRadius = maxRevealRadius(w, h, cx, cy)
        val endRadius   = 0f

        val anim = ViewAnimationUtils.createCircularReveal(root, cx, cy, startRadius, endRadius)
        anim.duration = EXIT_DURATION
        anim.interpolator = AccelerateInterpolator()
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The root is hidden at radius zero so the content does not reappear unclipped
                // before the window closes.
                root.visibility = View.INVISIBLE
                onEnd()
            }
        })
        anim.start()
    }

    /**
     * Converts the window-based origin into root-local coordinates. For example, an origin of
     * (500, 900) with the root at window position (0, 80) gives a center of (500, 820).
     */
    private fun revealCenterInRoot(): Pair<Int, Int> {
        val loc = IntArray(2)
        binding.root.getLocationInWindow(loc)
        return Pair(revealCx - loc[0], revealCy - loc[1])
    }

    private fun hasRevealOrigin(): Boolean =
        revealCx != INVALID_COORD && revealCy != INVALID_COORD

    /**
     * The radius is the distance from the center to the farthest corner, so the full circle covers
     * the whole view. For a 1080x1920 view centered at (900, 300), dx = max(900, 180) = 900 and dy
     * = max(300, 1620) = 1620, giving a radius of about 1853.2.
     */
    private fun maxRevealRadius(w: Int, h: Int, cx: Int, cy: Int): Float {
        val dx = maxOf(cx, w - cx)
        val dy = maxOf(cy, h - cy)
        return hypot(dx.toDouble(), dy.toDouble()).toFloat()
    }
}
