/*
 * Maps each DeviceType to the fixed resource set shown on the guide screen: two step texts, a step
 * icon, artwork and FAQ pairs. A null result means the type has no guide. The guide activity
 * checks for null both before launching and again when it is created.
 */
package com.bravavio.aiows.android.box.device

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.bravavio.aiows.android.R

/**
 * In faqs, each pair's first value is a question string resource and its second is the answer.
 * List order is the display order, and the last entry is drawn without a divider.
 */
data class DeviceGuideContent(
    @param:StringRes val firstStepTextRes: Int,
    @param:StringRes val secondStepTextRes: Int,
    @param:DrawableRes val firstStepIconRes: Int,
    val artwork: DeviceArtwork,
    val faqs: List<Pair<Int, Int>>,
) {
    companion object {
        /**
         * The when has no else branch, so any new DeviceType value needs its own branch here
         * before the code compiles.
         */
        fun forDevice(type: DeviceType): DeviceGuideContent? = when (type) {
            DeviceType.HERA_CLIP -> DeviceGuideContent(
                firstStepTextRes = R.string.step_desc1,
                secondStepTextRes = R.string.step_desc2,
                firstStepIconRes = R.mipmap.ic_ble_step1_power,
                artwork = DeviceArtwork.HERA_CARD,
                faqs = listOf(
                    R.string.dd_guide_faq_q1 to R.string.dd_guide_faq_a1,
                    R.string.dd_guide_faq_q2 to R.string.dd_guide_faq_a2,
                    R.string.dd_guide_faq_q3 to R.string.dd_guide_faq_a3,
                ),
            )

            DeviceType.MR20 -> DeviceGuideContent(
                firstStepTextRes = R.string.mr20_guide_connect_body,
                secondStepTextRes = R.string.mr20_guide_import_body,
                firstStepIconRes = R.mipmap.ic_ble_step2_phone,
                artwork = DeviceArtwork.MR20_WATCH,
                faqs = listOf(
                    R.string.mr20_guide_faq_connect_title to R.string.mr20_guide_faq_connect_body,
                    R.string.mr20_guide_faq_wifi_title to R.string.mr20_guide_faq_wifi_body,
                    R.string.mr20_guide_faq_unbind_title to R.string.mr20_guide_faq_unbind_body,
                ),
            )

            // For these types the guide page is never opened, and if one arrives through an intent
            // the page finishes at once.
            DeviceType.LEGACY_EARPHONES,
            DeviceType.UNKNOWN,
            -> null
        }
    }
}
