/*
 * Binds the device mode label and lays out the device status strip, deciding whether the status
 * pill sits beside the capsule on one row, shrinks to a 44dp icon, or drops onto its own
 * full-width row below. The layout function first resets widths, text and insets and measures the
 * capsule unconstrained. It then checks whether the pill fits the width left over, retrying with
 * tighter insets and, for BluetoothOff, other text. Finally it writes orientation, widths,
 * weights, margins and line limits in one pass. Callers must set the pill's tag to its PillState
 * and the R.id.home_pill_full_text tag to its full text before calling.
 */
package com.bravavio.aiows.android.box.device

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.box.filesync.HomeSyncProjection
import com.bravavio.aiows.android.databinding.ViewDeviceStatusBinding

/**
 * A null labelRes hides the view and leaves its previous text in place; a non-null one shows the
 * view and sets the text.
 */
fun TextView.bindCurrentDeviceMode(@StringRes labelRes: Int?) {
    isVisible = labelRes != null
    if (labelRes != null) setText(labelRes)
}

/**
 * Passes no width, so availableWidth is 0, nothing counts as overflowing, and the strip always
 * gets the horizontal wrap-content layout.
 */
fun layoutCurrentModeWithPill(binding: ViewDeviceStatusBinding) = binding.layoutCurrentModeWithPill()

fun ViewDeviceStatusBinding.layoutCurrentModeWithPill(availableWidth: Int = 0) {
    val density = root.resources.displayMetrics.density
    val isDefaultFontScale = root.resources.configuration.fontScale <= 1f
    val pillEnabled = deviceStatusPill.isVisible
    val pillState = deviceStatusPill.tag as? HomeSyncProjection.PillState
    // Must-fit pills keep their text and stack below the capsule when short of room; the other
    // pills collapse to an icon instead.
    val pillMustFit = pillState in setOf(
        HomeSyncProjection.PillState.BluetoothOff,
        HomeSyncProjection.PillState.Disconnected,
        HomeSyncProjection.PillState.Connecting,
        HomeSyncProjection.PillState.SavePendingConfirm,
        HomeSyncProjection.PillState.InitialRecordingStatus,
        HomeSyncProjection.PillState.StorageLow,
        HomeSyncProjection.PillState.BatteryLow
    ) || pillState is HomeSyncProjection.PillState.PendingImport ||
        pillState is HomeSyncProjection.PillState.ImportStartBlocked

    fun dp(value: Int): Int = (value * density).toInt()
    (deviceStatusPill.getTag(R.id.home_pill_full_text) as? CharSequence)?.let {
        deviceStatusPill.text = it
    }
    fun setPillInsets(horizontal: Int, icon: Int) {
        deviceStatusPill.setPaddingRelative(
            dp(horizontal), deviceStatusPill.paddingTop,
            dp(horizontal), deviceStatusPill.paddingBottom
        )
        deviceStatusPill.compoundDrawablePadding = dp(icon)
    }

    deviceCapsule.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
    (capsuleIdleGroup.layoutParams as LinearLayout.LayoutParams).apply {
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        weight = 0f
    }
    deviceStatusPill.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
    deviceStatusPill.maxLines = 1
    deviceStatusPill.maxWidth = Int.MAX_VALUE
    setPillInsets(10, 6)
    // The widths were reset to WRAP_CONTENT above, so this unconstrained measure gives the
    // capsule's natural width, which both width budgets below depend on.
    deviceCapsule.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    val capsuleLayoutParams = deviceCapsule.layoutParams as LinearLayout.LayoutParams
    // Example at density 2: availableWidth 360, capsule 200, margins 8+8 and padding 16+16 leave
    // 360-200-16-32-12 = 100, so a pill wider than 100px overflows.
    val overflowAvailableWidth = availableWidth - deviceCapsule.measuredWidth -
        capsuleLayoutParams.marginStart - capsuleLayoutParams.marginEnd -
        deviceStripContainer.paddingStart -
        deviceStripContainer.paddingEnd - dp(6)

    fun pillOverflows(): Boolean {
        if (!pillEnabled || availableWidth <= 0) return false
        deviceStatusPill.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        return deviceStatusPill.measuredWidth > overflowAvailableWidth
    }

    // Despite its name, modeFits holds the overflow result: true means the pill is wider than the
    // room left beside the capsule.
    var modeFits = pillOverflows()
    // Only must-fit pills at the default font scale retry, first with insets narrowed from 10/6dp
    // to 4/3dp.
    if (modeFits && pillMustFit && isDefaultFontScale) {
        setPillInsets(4, 3)
        modeFits = pillOverflows()
        // If BluetoothOff still overflows, its text is swapped for
        // R.string.device_status_bluetooth_off and the pill is measured a third time.
        if (
            modeFits &&
            pillState == HomeSyncProjection.PillState.BluetoothOff
        ) {
            deviceStatusPill.setText(R.string.device_status_bluetooth_off)
            modeFits = pillOverflows()
        }
    }
    // Pills that may drop their text shrink to the bare icon instead of wrapping.
    val collapseToIcon = !pillMustFit && modeFits && isDefaultFontScale
    if (collapseToIcon) {
        deviceStatusPill.text = ""
        deviceStatusPill.compoundDrawablePadding = 0
    }
    // A pill that still overflows stacks below when it must keep its text, and any overflowing
    // pill stacks once the font scale exceeds 1. This restores the full text and wide insets,
    // undoing the retries above.
    val stackVertically = modeFits && (pillMustFit || !isDefaultFontScale)
    if (stackVertically) {
        (deviceStatusPill.getTag(R.id.home_pill_full_text) as? CharSequence)?.let {
            deviceStatusPill.text = it
            setPillInsets(10, 6)
        }
    }
    // Same example: 360-88-12-16-32 = 212px. A collapsed strip whose capsule measured 250 is
    // capped to 212 and weighted to fill it.
    val capsuleGroupMaxWidth =
        (availableWidth - dp(44) - dp(6) -
            capsuleLayoutParams.marginStart - capsuleLayoutParams.marginEnd -
            deviceStripContainer.paddingStart - deviceStripContainer.paddingEnd).coerceAtLeast(0)
    val capsuleExceedsHalfWidth =
        collapseToIcon && availableWidth > 0 &&
            deviceCapsule.measuredWidth > capsuleGroupMaxWidth

    deviceStripContainer.orientation =
        if (stackVertically) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
    deviceStripContainer.updateLayoutParams {
        width = if (stackVertically) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
    }
    deviceCapsule.updateLayoutParams {
        width = when {
            stackVertically -> ViewGroup.LayoutParams.MATCH_PARENT
            capsuleExceedsHalfWidth -> capsuleGroupMaxWidth
            else -> ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }
    capsuleIdleGroup.updateLayoutParams<LinearLayout.LayoutParams> {
        width = if (stackVertically || capsuleExceedsHalfWidth) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        weight = if (stackVertically || capsuleExceedsHalfWidth) 1f else 0f
    }
    deviceStatusPill.updateLayoutParams<LinearLayout.LayoutParams> {
        width = when {
            collapseToIcon -> dp(44)
            stackVertically -> ViewGroup.LayoutParams.MATCH_PARENT
            else -> ViewGroup.LayoutParams.WRAP_CONTENT
        }
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        marginStart = if (stackVertically) root.resources.getDimensionPixelSize(R.dimen.marginLeft) else dp(6)
        topMargin = if (stackVertically) dp(6) else 0
    }
    deviceStatusPill.maxLines = if (stackVertically) Int.MAX_VALUE else 1
    deviceStatusPill.ellipsize = if (stackVertically) null else TextUtils.TruncateAt.END
    // The 44dp cap matches the collapsed pill's width set above; otherwise the pill's width is
    // unbounded.
    deviceStatusPill.maxWidth = if (collapseToIcon) dp(44) else Int.MAX_VALUE
    deviceStatusPill.minimumHeight = dp(44)
    deviceStatusPill.minimumWidth = dp(44)
}
