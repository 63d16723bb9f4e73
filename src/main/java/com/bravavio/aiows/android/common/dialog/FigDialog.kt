/*
 * Builds and shows a custom Android dialog from an immutable Config that the nested Builder
 * assembles. onCreate inflates the layout, sets up the window and the cancel and dismiss
 * callbacks, then renders text, custom content, choices, link and actions, and sets block spacing
 * last because spacing reads the visibility those steps set. onStart sizes the window width, caps
 * the scrollable blocks, and shrinks them until the dialog fits the screen height. Every button,
 * link and choice goes through performAction, which orders the callback and dismissal by
 * DismissPolicy. updateMessage and setActionBusy change a dialog that is already on screen.
 */
package com.bravavio.aiows.android.common.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.DialogFigAlertBinding
import com.bravavio.aiows.android.databinding.ItemFigDialogChoiceBinding

/**
 * The constructor is private, so instances come only from Builder.build, and the Config they hold
 * cannot change after that.
 */
class FigDialog private constructor(
    context: Context,
    private val config: Config,
) : Dialog(context) {

    /**
     * Inflated in onCreate. Any method that reads it before onCreate runs would throw, which is
     * why updateMessage checks isInitialized first.
     */
    private lateinit var binding: DialogFigAlertBinding

    /**
     * Does nothing if the dialog is not showing or not yet inflated. Otherwise it reveals the
     * message block even if it started hidden, then recomputes margins because message visibility
     * changes the title-to-content spacing.
     */
    fun updateMessage(message: CharSequence) {
        if (!isShowing || !::binding.isInitialized) {
            return
        }

        binding.messageText.text = message
        binding.messageScroll.isVisible = true
        updateBlockSpacing()
    }

    /**
     * Reads binding with no guard, so call it only after onCreate has run. When busy is false, the
     * primary label goes back to the configured one, or to null if no primary action was set.
     */
    fun setActionBusy(
        busy: Boolean,
        busyLabel: CharSequence,
    ) {
        binding.primaryButton.isEnabled = !busy
        binding.secondaryButton.isEnabled = !busy
        binding.primaryButton.text = if (busy) busyLabel else config.primary?.label
        // Busy always blocks cancelling. When not busy, the Builder's cancelable setting applies
        // again.
        setCancelable(!busy && config.cancelable)
        setCanceledOnTouchOutside(!busy && config.cancelable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView, because Android only accepts window features before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = DialogFigAlertBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window?.apply {
            // The transparent window background lets the inflated root supply the visible card
            // shape. The screen behind is dimmed to 48 percent, and the window resizes when the
            // soft keyboard opens.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            attributes = attributes.apply {
                dimAmount = 0.48f
            }
        }

        setCancelable(config.cancelable)
        setCanceledOnTouchOutside(config.cancelable)
        // Platform listeners are installed only when the Builder set the matching callback.
        config.onCancel?.let { onCancel -> setOnCancelListener { onCancel() } }
        config.onDismiss?.let { onDismiss ->
            setOnDismissListener {
                onDismiss()
            }
        }

        // The order matters. Custom content is added to the auto container before the choice
        // group, so a choice list sits below it. updateBlockSpacing must run after every render
        // step.
        renderText()
        renderCustomContent()
        renderChoiceContent()
        renderLink()
        renderActions()
        updateBlockSpacing()

        // The listener stays attached and runs on every layout pass. For example, with a root
        // height of 600px, actions bottom of 590px and bottom padding of 24px, overflow is 14px,
        // so the message scroll's max height drops by 14px, but never below 1px.
        if (config.stackActions) {
            // Shrink the message so the stacked actions stay inside the dialog.
            binding.root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                val actionsBottom = binding.actionContainer.top + binding.primaryButton.bottom
                val overflow = actionsBottom + binding.root.paddingBottom - binding.root.height
                if (overflow > 0 && binding.messageScroll.isVisible) {
                    binding.messageScroll.maxHeight = (binding.messageScroll.height - overflow)
                        .coerceAtLeast(1)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Screen sizes come from the current configuration in dp and are converted with the
        // display density.
        val density = context.resources.displayMetrics.density
        val configuration = context.resources.configuration
        // Width is the screen width minus 40dp, capped at 400dp and at least 1dp. For example, a
        // 360dp screen at density 3 gives 320dp, or 960px; a 500dp screen gives 1200px.
        val widthPx = (minOf(configuration.screenWidthDp - 40, 400).coerceAtLeast(1) * density).toInt()
        window?.setLayout(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)

        // The message gets 34 percent of the screen height but at least 96dp. Auto content gets 44
        // percent but at least 120dp. On a 640dp screen that is 217.6dp and 281.6dp.
        binding.messageScroll.maxHeight =
            (configuration.screenHeightDp * 0.34f).coerceAtLeast(96f).dpToPx()
        binding.autoContentScroll.maxHeight =
            (configuration.screenHeightDp * 0.44f).coerceAtLeast(120f).dpToPx()

        // With stacked actions, the root is measured at the exact width so each button has a text
        // layout. Each button's height is then set to the larger of its measured height and its
        // text height plus compound padding, so wrapped labels keep their full height. A button
        // with no layout counts its text as 0.
        if (config.stackActions) {
            binding.root.measure(
                View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            )
            listOf(binding.secondaryButton, binding.primaryButton).forEach { button ->
                val textHeight = button.layout?.height ?: 0
                val paddingHeight = button.compoundPaddingTop + button.compoundPaddingBottom
                button.layoutParams = button.layoutParams.apply {
                    height = maxOf(button.measuredHeight, textHeight + paddingHeight)
                }
            }
        }
        // Runs after the caps are applied, so it measures against the capped heights.
        fitWithinScreen(widthPx, configuration.screenHeightDp)
    }

    // Shrinks the scrollable blocks, in order, until the dialog fits the screen height.
    private fun fitWithinScreen(
        widthPx: Int,
        screenHeightDp: Int,
    ) {
        binding.root.measure(
            View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        // The dialog may use the screen height minus 48dp, but at least 1dp. Each visible block
        // can shrink down to 48dp and no further.
        val available = (screenHeightDp - 48).coerceAtLeast(1).dpToPx()
        var overflow = binding.root.measuredHeight - available
        val minHeight = 48.dpToPx()
        // The message scroll shrinks first, and the auto content only takes what overflow remains.
        // For example, at density 1 on a 640dp screen, available is 592px. A measured height of
        // 700px gives overflow 108; a 150px message shrinks by 102 to 48px, then the content
        // shrinks by the remaining 6px. The fixed content container is never shrunk here.
        listOf(binding.messageScroll, binding.autoContentScroll).forEach { view ->
            if (overflow <= 0 || !view.isVisible) {
                return@forEach
            }
            val currentHeight = view.measuredHeight
            val shrink = minOf(overflow, (currentHeight - minHeight).coerceAtLeast(0))
            if (shrink > 0) {
                view.maxHeight = currentHeight - shrink
                overflow -= shrink
            }
        }
    }

    /**
     * Only reveals views. A null icon, or a null or blank title or message, leaves the view's
     * state as the layout defines it.
     */
    private fun renderText() {
        config.icon?.let { icon ->
            binding.iconWrap.isVisible = true
            binding.iconWrap.setBackgroundResource(icon.backgroundRes)
            binding.iconImage.setImageResource(icon.iconRes)
        }

        config.title?.takeIf { it.isNotBlank() }?.let { title ->
            binding.titleText.text = title
            binding.titleText.isVisible = true
        }

        config.message?.takeIf { it.isNotBlank() }?.let { message ->
            binding.messageText.text = message
            binding.messageScroll.isVisible = true
        }
    }

    /**
     * The view is first removed from any current parent, since adding a child that already has a
     * parent throws. The layout params -1 and -2 mean MATCH_PARENT width and WRAP_CONTENT height.
     */
    private fun renderCustomContent() {
        val view = config.customContent ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        val container =
            when (config.contentScrollMode) {
                ContentScrollMode.AUTO -> {
                    binding.autoContentScroll.isVisible = true
                    binding.autoContentContainer
                }
                ContentScrollMode.FIXED_GESTURE -> {
                    binding.fixedContentContainer.isVisible = true
                    binding.fixedContentContainer
                }
            }
        container.addView(view, FrameLayout.LayoutParams(-1, -2))
    }

    /**
     * The radio group is built in code. Each inflated button gets a generated id, and itemIndexes
     * maps that id back to its position, because checkedId in the listener is a view id, not an
     * index.
     */
    private fun renderChoiceContent() {
        val choice = config.choice ?: return
        val group = RadioGroup(context).apply {
            orientation = RadioGroup.VERTICAL
        }
        val itemIndexes = mutableMapOf<Int, Int>()

        choice.items.forEachIndexed { index, item ->
            val itemBinding = ItemFigDialogChoiceBinding.inflate(layoutInflater, group, false)
            val radioButton = itemBinding.choiceButton.apply {
                id = View.generateViewId()
                text = item
                choice.buttonDrawableRes?.let { setButtonDrawable(it) }
                // The initial check is set before the change listener is registered, so
                // preselecting an item never calls onSelected. An out-of-range selectedIndex, such
                // as -1, leaves no item checked.
                isChecked = index == choice.selectedIndex
            }
            itemIndexes[radioButton.id] = index
            group.addView(radioButton)
        }

        // Ids not in the map, such as -1 when the check is cleared, are ignored. Selecting an item
        // then follows the choice's own dismiss policy.
        group.setOnCheckedChangeListener { _, checkedId ->
            itemIndexes[checkedId]?.let { selectedIndex ->
                performAction(choice.dismissPolicy) {
                    choice.onSelected(selectedIndex)
                }
            }
        }

        // Shares the auto container with AUTO custom content and always reveals its scroll
        // wrapper.
        binding.autoContentContainer.addView(group, FrameLayout.LayoutParams(-1, -2))
        binding.autoContentScroll.isVisible = true
    }

    private fun renderLink() {
        val link = config.link ?: return
        binding.linkButton.apply {
            text = link.label
            isVisible = true
            setOnClickListener {
                // The link always uses NEVER, so the dialog stays open after its callback.
                performAction(DismissPolicy.NEVER, link.onClick)
            }
        }
    }

    private fun renderActions() {
        val secondary = config.secondary
        if (secondary != null) {
            binding.secondaryButton.apply {
                text = secondary.label
                // The slot, not only the tone, picks the colors. A DESTRUCTIVE action looks
                // different in the primary and secondary positions.
                applyButtonPalette(Slot.SECONDARY, secondary.tone)
                isVisible = true
                setOnClickListener {
                    performAction(secondary.dismissPolicy, secondary.onClick)
                }
            }
        }

        val primary = config.primary
        if (primary != null) {
            binding.primaryButton.apply {
                text = primary.label
                applyButtonPalette(Slot.PRIMARY, primary.tone)
                isVisible = true
                setOnClickListener {
                    performAction(primary.dismissPolicy, primary.onClick)
                }
            }
        }

        val hasSecondary = secondary != null
        val hasPrimary = primary != null
        val hasActions = hasSecondary || hasPrimary
        // The gap between buttons shows only when both actions exist. The whole action row hides
        // when neither does.
        binding.actionGap.isGone = !(hasSecondary && hasPrimary)
        binding.actionContainer.isGone = !hasActions

        // Stacking needs both actions. With one action, stackActions changes nothing here,
        // although onCreate and onStart still apply their stacked sizing.
        if (config.stackActions && hasSecondary && hasPrimary) {
            binding.actionContainer.orientation = LinearLayout.VERTICAL
            listOf(binding.secondaryButton, binding.primaryButton).forEach { button ->
                button.layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
            }
            // In the vertical row, the gap becomes a 1px-wide, 12dp-tall spacer between the
            // full-width buttons.
            binding.actionGap.layoutParams = LinearLayout.LayoutParams(1, 12.dpToPx())
            binding.titleText.hyphenationFrequency = android.text.Layout.HYPHENATION_FREQUENCY_NORMAL
        }
    }

    /**
     * AFTER_ACTION runs the callback and then dismisses. BEFORE_ACTION dismisses first, so the
     * dialog is already closing when the callback runs. NEVER runs only the callback and leaves
     * the dialog open.
     */
    private fun performAction(
        dismissPolicy: DismissPolicy,
        action: () -> Unit,
    ) {
        when (dismissPolicy) {
            DismissPolicy.AFTER_ACTION -> {
                action()
                dismiss()
            }
            DismissPolicy.BEFORE_ACTION -> {
                dismiss()
                action()
            }
            DismissPolicy.NEVER -> action()
        }
    }

    /**
     * Checks run top to bottom. DESTRUCTIVE in the primary slot matches first, and DESTRUCTIVE in
     * any other slot matches second. PRIMARY tone looks the same in either slot, and SECONDARY
     * falls to the else branch. Both non-destructive palettes share the brand ripple.
     */
    private fun MaterialButton.applyButtonPalette(
        slot: Slot,
        tone: ActionTone,
    ) {
        val palette =
            when {
                tone == ActionTone.DESTRUCTIVE && slot == Slot.PRIMARY -> {
                    ButtonPalette(
                        R.color.fig_dialog_button_destructive_primary_background,
                        R.color.fig_dialog_button_destructive_primary_text,
                        R.color.fig_dialog_button_destructive_ripple,
                        R.color.fig_dialog_button_destructive_primary_stroke,
                    )
                }
                tone == ActionTone.DESTRUCTIVE -> {
                    ButtonPalette(
                        R.color.fig_dialog_button_destructive_secondary_background,
                        R.color.fig_dialog_button_destructive_secondary_text,
                        R.color.fig_dialog_button_destructive_ripple,
                        R.color.fig_dialog_button_destructive_secondary_stroke,
                    )
                }
                tone == ActionTone.PRIMARY -> {
                    ButtonPalette(
                        R.color.fig_dialog_button_primary_background,
                        R.color.fig_dialog_button_primary_text,
                        R.color.fig_dialog_button_brand_ripple,
                        R.color.fig_dialog_button_primary_stroke,
                    )
                }
                else -> {
                    ButtonPalette(
                        R.color.fig_dialog_button_secondary_background,
                        R.color.fig_dialog_button_secondary_text,
                        R.color.fig_dialog_button_brand_ripple,
                        R.color.fig_dialog_button_secondary_stroke,
                    )
                }
            }

        // Each resource is resolved as a ColorStateList, so pressed and disabled states come from
        // the color resources themselves.
        backgroundTintList = colorStateList(palette.background)
        setTextColor(colorStateList(palette.text))
        rippleColor = colorStateList(palette.ripple)
        strokeColor = colorStateList(palette.stroke)
    }

    /**
     * All values are in dp. The message sits 12 below a visible title. Content sits 16 below title
     * or message. The link sits 8 below any earlier block. Actions sit 20 below anything above
     * them, or flush when nothing is above. For example, with only actions visible, the action
     * row's top margin is 0.
     */
    private fun updateBlockSpacing() {
        val hasTitle = binding.titleText.isVisible
        binding.messageScroll.setTopMargin(if (hasTitle) 12 else 0)
        // This counts the title too, so a title with no message still pushes the content down.
        val hasMessage = hasTitle || binding.messageScroll.isVisible
        // When the fixed container is visible it counts as the content block. Otherwise the auto
        // scroll does, whether or not it is visible.
        val contentView =
            if (binding.fixedContentContainer.isVisible) {
                binding.fixedContentContainer
            } else {
                binding.autoContentScroll
            }
        contentView.setTopMargin(if (hasMessage && contentView.isVisible) 16 else 0)
        val hasContentBlock = hasMessage || contentView.isVisible
        val hasLink = binding.linkButton.isVisible
        binding.linkButton.setTopMargin(if (hasContentBlock && hasLink) 8 else 0)
        binding.actionContainer.setTopMargin(if (!hasContentBlock && !hasLink) 0 else 20)
    }

    /**
     * Assumes the view's params are MarginLayoutParams, and the cast throws otherwise. Assigning
     * them back makes the view request a new layout.
     */
    private fun View.setTopMargin(value: Int) {
        val params = layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = value.dpToPx()
        layoutParams = params
    }

    /**
     * Truncates rather than rounds. For example, 12dp at density 2.625 is 31.5, which becomes
     * 31px.
     */
    private fun Number.dpToPx(): Int = (this.toFloat() * context.resources.displayMetrics.density).toInt()

    /**
     * Throws IllegalStateException if the resource does not resolve to a color list.
     */
    private fun colorStateList(colorRes: Int): ColorStateList =
        checkNotNull(AppCompatResources.getColorStateList(context, colorRes))

    /**
     * Chooses which container renderCustomContent uses. Only AUTO content takes part in height
     * fitting.
     */
    enum class ContentScrollMode {
        AUTO,
        FIXED_GESTURE,
    }

    enum class ActionTone {
        PRIMARY,
        SECONDARY,
        DESTRUCTIVE,
    }

    /**
     * Read only by performAction. The Builder defaults to AFTER_ACTION for buttons and NEVER for
     * choices.
     */
    enum class DismissPolicy {
        AFTER_ACTION,
        BEFORE_ACTION,
        NEVER,
    }

    /**
     * Both values are drawable resources. renderText puts backgroundRes behind the wrapper and
     * iconRes into the image.
     */
    data class Icon(
        @field:DrawableRes val iconRes: Int,
        @field:DrawableRes val backgroundRes: Int,
    )

    /**
     * One button's configuration. The tone sets colors together with the slot, and dismissPolicy
     * decides whether the click closes the dialog.
     */
    private data class Action(
        val label: CharSequence,
        val tone: ActionTone,
        val dismissPolicy: DismissPolicy,
        val onClick: () -> Unit,
    )

    private data class LinkAction(
        val label: CharSequence,
        val onClick: () -> Unit,
    )

    private data class ButtonPalette(
        @field:ColorRes val background: Int,
        @field:ColorRes val text: Int,
        @field:ColorRes val ripple: Int,
        @field:ColorRes val stroke: Int,
    )

    private enum class Slot {
        PRIMARY,
        SECONDARY,
    }

    /**
     * selectedIndex is matched against each item's position, so any value outside the list
     * preselects nothing. A null buttonDrawableRes keeps each radio button's inflated drawable.
     */
    private data class Choice(
        val items: List<CharSequence>,
        val selectedIndex: Int,
        @field:DrawableRes val buttonDrawableRes: Int?,
        val dismissPolicy: DismissPolicy,
        val onSelected: (Int) -> Unit,
    )

    /**
     * A snapshot taken at build time. A null field means that block or callback is left out.
     * cancelable is combined with busy state in setActionBusy.
     */
    private data class Config(
        val icon: Icon?,
        val title: CharSequence?,
        val message: CharSequence?,
        val primary: Action?,
        val secondary: Action?,
        val link: LinkAction?,
        val customContent: View?,
        val contentScrollMode: ContentScrollMode,
        val choice: Choice?,
        val cancelable: Boolean,
        val onCancel: (() -> Unit)?,
        val onDismiss: (() -> Unit)?,
        val stackActions: Boolean,
    )

    /**
     * Defaults are AUTO scroll mode, cancelable, unstacked, and no content or callbacks. Each
     * setter overwrites its earlier value, so calling setPrimaryAction twice keeps only the last
     * action.
     */
    class Builder(
        private val context: Context,
    ) {
        private var icon: Icon? = null
        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private var primary: Action? = null
        private var secondary: Action? = null
        private var link: LinkAction? = null
        private var customContent: View? = null
        private var contentScrollMode: ContentScrollMode = ContentScrollMode.AUTO
        private var choice: Choice? = null
        private var cancelable: Boolean = true
        private var stackActions: Boolean = false
        private var onCancel: (() -> Unit)? = null
        private var onDismiss: (() -> Unit)? = null

        /**
         * Passes through to Config.stackActions. It affects button layout only when both actions
         * are set.
         */
        fun setStackedActions(stacked: Boolean): Builder = apply {
            stackActions = stacked
        }

        fun setIcon(
            @DrawableRes iconRes: Int,
            @DrawableRes backgroundRes: Int,
        ): Builder = apply {
            icon = Icon(iconRes, backgroundRes)
        }

        /**
         * The resource is resolved with getText when the setter is called, so styled text spans
         * are kept.
         */
        fun setTitle(
            @StringRes titleRes: Int,
        ): Builder = setTitle(context.getText(titleRes))

        fun setTitle(title: CharSequence?): Builder = apply {
            this.title = title
        }

        /**
         * Resolved right away, like setTitle. A blank result is later treated as no message.
         */
        fun setMessage(
            @StringRes messageRes: Int,
        ): Builder = setMessage(context.getText(messageRes))

        fun setMessage(message: CharSequence?): Builder = apply {
            this.message = message
        }

        /**
         * Defaults to PRIMARY tone, dismissing after the click, with a no-op callback.
         */
        fun setPrimaryAction(
            @StringRes labelRes: Int,
            tone: ActionTone = ActionTone.PRIMARY,
            dismissPolicy: DismissPolicy = DismissPolicy.AFTER_ACTION,
            onClick: () -> Unit = {},
        ): Builder = setPrimaryAction(context.getText(labelRes), tone, dismissPolicy, onClick)

        fun setPrimaryAction(
            label: CharSequence,
            tone: ActionTone = ActionTone.PRIMARY,
            dismissPolicy: DismissPolicy = DismissPolicy.AFTER_ACTION,
            onClick: () -> Unit = {},
        ): Builder = apply {
            primary = Action(label, tone, dismissPolicy, onClick)
        }

        /**
         * Defaults to SECONDARY tone. Apart from that it matches setPrimaryAction, including
         * dismissing after the action.
         */
        fun setSecondaryAction(
            @StringRes labelRes: Int,
            tone: ActionTone = ActionTone.SECONDARY,
            dismissPolicy: DismissPolicy = DismissPolicy.AFTER_ACTION,
            onClick: () -> Unit = {},
        ): Builder = setSecondaryAction(context.getText(labelRes), tone, dismissPolicy, onClick)

        fun setSecondaryAction(
            label: CharSequence,
            tone: ActionTone = ActionTone.SECONDARY,
            dismissPolicy: DismissPolicy = DismissPolicy.AFTER_ACTION,
            onClick: () -> Unit = {},
        ): Builder = apply {
            secondary = Action(label, tone, dismissPolicy, onClick)
        }

        fun setLinkAction(
            @StringRes labelRes: Int,
            onClick: () -> Unit,
        ): Builder = setLinkAction(context.getText(labelRes), onClick)

        fun setLinkAction(
            label: CharSequence,
            onClick: () -> Unit,
        ): Builder = apply {
            link = LinkAction(label, onClick)
        }

        /**
         * The view itself is stored, not a copy, and it is detached from any current parent when
         * the dialog is created.
         */
        fun setCustomContent(
            view: View,
            scrollMode: ContentScrollMode = ContentScrollMode.AUTO,
        ): Builder = apply {
            customContent = view
            contentScrollMode = scrollMode
        }

        /**
         * The array is copied into a list, so later changes to the caller's array do not reach the
         * dialog. By default, choosing an item keeps the dialog open.
         */
        fun setSingleChoiceItems(
            items: Array<CharSequence>,
            selectedIndex: Int,
            @DrawableRes buttonDrawableRes: Int? = null,
            dismissPolicy: DismissPolicy = DismissPolicy.NEVER,
            onSelected: (Int) -> Unit,
        ): Builder = apply {
            choice = Choice(
                items = items.toList(),
                selectedIndex = selectedIndex,
                buttonDrawableRes = buttonDrawableRes,
                dismissPolicy = dismissPolicy,
                onSelected = onSelected,
            )
        }

        /**
         * Also gates outside-touch cancelling. setActionBusy can override it temporarily.
         */
        fun setCancelable(cancelable: Boolean): Builder = apply {
            this.cancelable = cancelable
        }

        fun setOnCancelListener(listener: () -> Unit): Builder = apply {
            onCancel = listener
        }

        fun setOnDismissListener(listener: () -> Unit): Builder = apply {
            onDismiss = listener
        }

        /**
         * Copies the current fields into a fresh Config. Setters called afterwards do not change a
         * dialog that was already built.
         */
        fun build(): FigDialog =
            FigDialog(
                context = context,
                config = Config(
                    icon = icon,
                    title = title,
                    message = message,
                    primary = primary,
                    secondary = secondary,
                    link = link,
                    customContent = customContent,
                    contentScrollMode = contentScrollMode,
                    choice = choice,
                    cancelable = cancelable,
                    onCancel = onCancel,
                    onDismiss = onDismiss,
                    stackActions = stackActions,
                ),
            )

        /**
         * Builds and shows at once, and returns the dialog so callers can use updateMessage or
         * setActionBusy.
         */
        fun show(): FigDialog = build().also { dialog -> dialog.show() }
    }
}
