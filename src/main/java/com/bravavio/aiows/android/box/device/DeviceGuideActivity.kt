/*
 * Shows a local setup guide for one device type, built entirely from the DeviceGuideContent found
 * for that type. The companion start launches the page only when content exists, and it passes the
 * type's apiValue as an int extra. onCreate maps that int back to a DeviceType and looks the
 * content up again. It then fills two step texts, a step icon, the device artwork and a FAQ list
 * built row by row. Every lifecycle override wraps its super call between ActivityInjector pre and
 * post hooks.
 */
package com.bravavio.aiows.android.box.device

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.aliyun.emas.apm.performance.ActivityInjector
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.common.web.WebPageActivity
import com.bravavio.aiows.android.databinding.ActivityDeviceGuideBinding
import com.bravavio.aiows.android.databinding.ItemDdFaqBinding

class DeviceGuideActivity : BaseActivity() {

    private lateinit var binding: ActivityDeviceGuideBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        ActivityInjector.onActivityPreCreated(this);
        super.onCreate(savedInstanceState)
        // A missing extra reads as Int.MIN_VALUE, and that value is what fromApiValue receives.
        val deviceType = DeviceType.fromApiValue(
            intent.getIntExtra(EXTRA_DEVICE_TYPE, Int.MIN_VALUE),
        )
        val content = DeviceGuideContent.forDevice(deviceType)
        // On this path binding is never inflated, so none of the code below may run. The
        // post-created hook is still called so that it stays paired with the pre-created call
        // above.
        if (content == null) {
            Log.w(TAG, "指南缺少受支持的设备类型，关闭页面")
            finish()
            ActivityInjector.onActivityPostCreated(this);
            return
        }

        binding = ActivityDeviceGuideBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The original paddings are captured once, so each inset pass sets the XML padding plus
        // the inset instead of stacking. With a toolbar top padding of 8 and a status bar of 24,
        // every pass gives 32, not 32 and then 56.
        val toolbarTopPadding = binding.toolbar.paddingTop
        val contentBottomPadding = binding.guideScroll.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(binding.main) { _, windowInsets ->
            val systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.toolbar.updatePadding(top = toolbarTopPadding + systemBars.top)
            binding.guideScroll.updatePadding(bottom = contentBottomPadding + systemBars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }

        binding.backBtn.setOnClickListener { finish() }

        binding.tvGuideStep1.setText(content.firstStepTextRes)
        binding.tvGuideStep2.setText(content.secondStepTextRes)
        binding.guideStep1Icon.setImageResource(content.firstStepIconRes)
        binding.guideDeviceArtwork.renderDeviceArtwork(
            content.artwork,
            R.mipmap.ic_ble_device_example,
        )
        bindFaq(content.faqs)

        binding.guideOfficialMore.setOnClickListener {
            WebPageActivity.start(this, OFFICIAL_GUIDE_URL, getString(R.string.device_guide_more))
        }
        ActivityInjector.onActivityPostCreated(this);
    }

    /**
     * Each pair is a question string resource followed by its answer, and rows are appended in
     * list order. The divider is hidden only on the last row, so three FAQs show dividers under
     * rows 0 and 1. An empty list adds no rows, and a second call would append duplicates.
     */
    private fun bindFaq(faq: List<Pair<Int, Int>>) {
        val inflater = LayoutInflater.from(this)
        faq.forEachIndexed { index, (questionRes, answerRes) ->
            val itemBinding = ItemDdFaqBinding.inflate(inflater, binding.guideFaqList, false)
            itemBinding.faqQuestion.setText(questionRes)
            itemBinding.faqAnswer.setText(answerRes)
            itemBinding.faqDivider.visibility = if (index == faq.lastIndex) View.GONE else View.VISIBLE
            binding.guideFaqList.addView(itemBinding.root)
        }
    }

    override fun onDestroy() {
        ActivityInjector.onActivityPreDestroyed(this);
        super.onDestroy()
        ActivityInjector.onActivityPostDestroyed(this);
    }

    override fun onPause() {
        ActivityInjector.onActivityPrePaused(this);
        super.onPause()
        ActivityInjector.onActivityPostPaused(this);
    }

    override fun onRestart() {
        ActivityInjector.onActivityPreRestarted(this);
        super.onRestart()
        ActivityInjector.onActivityPostRestarted(this);
    }

    override fun onResume() {
        ActivityInjector.onActivityPreResumed(this);
        super.onResume()
        ActivityInjector.onActivityPostResumed(this);
    }

    override fun onStart() {
        ActivityInjector.onActivityPreStarted(this);
        super.onStart()
        ActivityInjector.onActivityPostStarted(this);
    }

    override fun onStop() {
        ActivityInjector.onActivityPreStopped(this);
        super.onStop()
        ActivityInjector.onActivityPostStopped(this);
    }

    companion object {
        private const val TAG = "DeviceGuide"
        private const val EXTRA_DEVICE_TYPE = "device_guide_type"
        private const val OFFICIAL_GUIDE_URL = "https://vendor.example/support/"

        fun start(context: Context, deviceType: DeviceType) {
            // 不支持的设备不打开指南页。
            if (DeviceGuideContent.forDevice(deviceType) == null) {
                Log.w(TAG, "当前设备没有本地操作指南: type=$deviceType")
                return
            }
            // requireNotNull throws IllegalArgumentException if a type that has guide content has
            // a null apiValue, because onCreate can only rebuild the type from this int.
            context.startActivity(
                Intent(context, DeviceGuideActivity::class.java)
                    .putExtra(EXTRA_DEVICE_TYPE, requireNotNull(deviceType.apiValue)),
            )
        }
    }
}
