/*
 * Shows a read-only preview of one recording from Mr20PreviewData, reusing the full
 * recording-detail layout. onCreate finds the record from the intent extras, or finishes early,
 * then hides the controls the preview lacks and fills the summary, action, speaker-insight and
 * transcript sections. Actions, insights and transcript lines are shown only for DONE records;
 * other statuses show their status text instead. showTab switches between the summary and
 * transcript scroll views, and the transcript field carries that choice across saved state.
 */
package com.bravavio.aiows.android.home.mr20

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.base.BaseActivity
import com.bravavio.aiows.android.databinding.ActivityFigRecordingDetailBinding
import com.bravavio.aiows.android.databinding.ItemFigRecordingActionBinding
import com.bravavio.aiows.android.databinding.ItemFigSpeakerInsightBinding
import com.bravavio.aiows.android.databinding.ItemFigTranscriptSpeakerBinding
import com.bravavio.aiows.android.trans.view.detail.SpeakerInsightIdentityLayout

import java.time.LocalDate
import java.time.format.DateTimeFormatter

class Mr20PreviewDetailActivity : BaseActivity() {

  private lateinit var binding: ActivityFigRecordingDetailBinding
  /**
   * True while the transcript tab is shown. Only showTab writes it, and onSaveInstanceState stores
   * it under "transcript".
   */
  private var transcript = false

  override fun onCreate(savedInstanceState: Bundle?) {

    super.onCreate(savedInstanceState)

    // Finishing here, before binding is inflated, leaves binding uninitialised, which is why
    // onDestroy checks isInitialized.
    if (!Mr20PreviewData.enabled) {
      finish()
      return
    }
    // Both extras are parsed as ISO dates. A missing "today" falls back to the system date, and a
    // missing "date" falls back to today. A malformed string makes LocalDate.parse throw.
    val today = intent.getStringExtra("today")?.let(LocalDate::parse) ?: LocalDate.now()
    val date = intent.getStringExtra("date")?.let(LocalDate::parse) ?: today
    // The search covers the day's scenario records (scenario defaults to 0) and then the general
    // records. If an id appears in both, firstOrNull returns the day's record.
    val all =
      Mr20PreviewData.day(date, today, intent.getIntExtra("scenario", 0)).records +
        Mr20PreviewData.records(today)
    // If no record has the requested id, the activity ends without showing anything.
    val r = all.firstOrNull { it.id == intent.getStringExtra("record_id") } ?: run {
      finish()
      return
    }

    binding = ActivityFigRecordingDetailBinding.inflate(layoutInflater)
    setContentView(binding.root)
    // The header's layout top padding is read once, so each inset pass adds to that base instead
    // of compounding. For example, base 16 px plus a 24 px status bar gives 40 px every time.
    val base = binding.recordingHeader.paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, i ->
      val p = i.getInsets(WindowInsetsCompat.Type.systemBars())
      binding.recordingHeader.setPadding(
        binding.recordingHeader.paddingLeft,
        base + p.top,
        binding.recordingHeader.paddingRight,
        binding.recordingHeader.paddingBottom,
      )
      // The bottom inset replaces the bottom padding of both scrolling containers rather than
      // adding to it. Only one of them is visible at a time.
      binding.recordingScroll.setPadding(
        binding.recordingScroll.paddingLeft,
        binding.recordingScroll.paddingTop,
        binding.recordingScroll.paddingRight,
        p.bottom,
      )
      binding.recordingTranscriptSpeakerList.setPadding(
        binding.recordingTranscriptSpeakerList.paddingLeft,
        binding.recordingTranscriptSpeakerList.paddingTop,
        binding.recordingTranscriptSpeakerList.paddingRight,
        p.bottom,
      )
      i
    }

    binding.figRecordingTitle.text = r.title
    binding.recordingBackBtn.setOnClickListener { finish() }
    // Controls of the full recording screen that the preview does not support
    listOf(
        binding.recordingTopTabGroup,
        binding.recordingAnalysisTab,
        binding.recordingAnalysisRail,
        binding.recordingEditBtn,
        binding.recordingMenuBtn,
        binding.recordingSearchBtn,
        binding.recordingCanvasContent,
        binding.recordingCreateTodo,
        binding.recordingVoiceprintEntry,
        binding.recordingSpeakersToEditBanner,
        binding.recordingSpeakerInsightEditNames,
        binding.figActionShimmer,
        binding.figSummaryShimmer,
        binding.figSummaryEmpty,
        binding.recordingCustomTabView,
        binding.recordingAnalysisAllEmpty,
        binding.recordingAnalysisEmpty,
      )
      .forEach { it.visibility = View.GONE }
    (binding.recordingActionList.parent as View).visibility = View.GONE
    binding.recordingSampleBanner.setVisibility(View.VISIBLE)
    binding.recordingSampleBanner.setText(R.string.mr20_day_demo_notice)
    // For a record that is not DONE, the summary area shows the text whose resource id statusText
    // returns for that status.
    binding.figSummaryBody.text =
      if (r.status == Mr20RecordStatus.DONE) r.summary
      else getString(Mr20DayPreviewController.statusText(r.status))
    // local gates the action list, the insight card and the transcript lines, so only DONE records
    // expose their content.
    val local = r.status == Mr20RecordStatus.DONE
    (binding.recordingActionList.parent as View).visibility =
      if (local && r.actions.isNotEmpty()) View.VISIBLE else View.GONE
    binding.figActionEmpty.visibility = View.GONE
    r.actions.forEach {
      val i = ItemFigRecordingActionBinding.inflate(layoutInflater, binding.recordingActionList, false)
      i.recordingActionTitle.text = it
      i.recordingActionMetaRow.visibility = View.GONE
      // Half the gap goes above and half below each row, so adjacent rows are a full gap apart. A
      // 16 px gap gives 8 px and 8 px.
      val pad = resources.getDimensionPixelSize(R.dimen.mr20_day_gap) / 2
      i.root.updatePadding(top = pad, bottom = pad)
      i.recordingActionAssignee.text = ""
      i.recordingActionAssigneeIcon.visibility = View.GONE
      i.recordingActionMetaDot.visibility = View.GONE
      // Tapping a row only flips the checkbox's selected state on the view. Nothing stores it, so
      // it resets when the activity is recreated.
      i.root.setOnClickListener { i.recordingActionCheckbox.isSelected = !i.recordingActionCheckbox.isSelected }
      binding.recordingActionList.addView(i.root)
    }
    binding.recordingSpeakerInsightCard.visibility =
      if (local && r.transcript.isNotEmpty()) View.VISIBLE else View.GONE
    // One insight per speaker, taken from that speaker's first line
    r.transcript.distinctBy { it.first }.forEach { (name, quote) ->
      val i = ItemFigSpeakerInsightBinding.inflate(
        layoutInflater,
        binding.recordingSpeakerInsightList,
        false,
      )
      i.speakerInsightName.text = name
      i.speakerInsightSummary.text = quote
      i.speakerInsightChevron.visibility = View.GONE
      SpeakerInsightIdentityLayout.bind(i.root)
      i.speakerInsightAvatar.setVisibility(View.GONE)
      i.speakerInsightExpand.setVisibility(View.GONE)
      binding.recordingSpeakerInsightList.addView(i.root)
    }

    // The when has no else branch, so it compiles only while these three branches cover every
    // Mr20AudioState value.
    val audio = when (r.audio) {
      Mr20AudioState.DEMO -> R.string.mr20_day_audio_demo
      Mr20AudioState.CLEANED -> R.string.mr20_day_audio_cleaned
      Mr20AudioState.MISSING_SEGMENT -> R.string.mr20_day_audio_missing
    }
    binding.recordingTranscriptHeader.transcriptHeaderPlayer.setTitle(r.title)
    // The subtitle reads date and time, then the mode label, then the audio-state text on a second
    // line. Month and day are not zero-padded; hours and minutes are zero-padded, with hours in
    // 24-hour form.
    binding.recordingTranscriptHeader.transcriptHeaderPlayer.setSubtitle(
      r.recordedAt.format(DateTimeFormatter.ofPattern("yyyy/M/d HH:mm")) +
        " · " + getString(Mr20RecordingModeSheet.label(r.mode)) + "\n" + getString(audio)
    )
    // Minutes are converted to milliseconds. For example, 5 minutes gives 300000.
    binding.recordingTranscriptHeader.transcriptHeaderPlayer.setTotalDurationMs(r.minutes * 60_000)
    // The lambda shows the audio-state message as a short toast.
    binding.recordingTranscriptHeader.transcriptHeaderPlayer.setNoAudioSource {
      Toast.makeText(this, audio, Toast.LENGTH_SHORT).show()
    }
    binding.recordingTranscriptHeader.transcriptSpeakersHeaderRow.visibility = View.GONE
    binding.recordingTranscriptHeader.transcriptHeaderSpeakersList.visibility = View.GONE

    // Records that are not DONE get an empty list, so the adapter has no rows and the empty label
    // below becomes visible.
    val lines = if (local) r.transcript else emptyList()
    binding.recordingTranscriptSpeakerList.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
    binding.recordingTranscriptSpeakerList.addItemDecoration(object : androidx.recyclerview.widget.RecyclerView.ItemDecoration() {
      override fun getItemOffsets(
        outRect: android.graphics.Rect,
        view: View,
        parent: androidx.recyclerview.widget.RecyclerView,
        state: androidx.recyclerview.widget.RecyclerView.State,
      ) {
        // Every item, including the first, gets the full gap above it.
        outRect.top = resources.getDimensionPixelSize(R.dimen.mr20_day_gap)
      }
    })
    binding.recordingTranscriptSpeakerList.adapter = object : androidx.recyclerview.widget.RecyclerView.Adapter<TranscriptHolder>() {
      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TranscriptHolder(
          ItemFigTranscriptSpeakerBinding.inflate(android.view.LayoutInflater.from(parent.context), parent, false)
        )

      // The count comes from lines, which is captured once and never changes, so the adapter never
      // needs a notify call.
      override fun getItemCount() = lines.size

      override fun onBindViewHolder(holder: TranscriptHolder, position: Int) {
        val (name, quote) = lines[position]
        holder.item.transcriptSpeakerName.text = name
        holder.item.transcriptSpeakerBody.text = quote
        // Times are spaced 12 seconds per line, e.g. position 3 gives "00:36". From position 5 on
        // the seconds carry into minutes, e.g. "01:00".
        holder.item.transcriptSpeakerTime.text =
          "${(position * 12 / 60).toString().padStart(2, '0')}:${(position * 12 % 60).toString().padStart(2, '0')}"
        holder.item.transcriptSpeakerEditIcon.visibility = View.GONE
        // Tapping a transcript line only repeats the audio-state toast.
        holder.item.root.setOnClickListener { Toast.makeText(this@Mr20PreviewDetailActivity, audio, Toast.LENGTH_SHORT).show() }
      }
    }
    // A DONE record with no transcript lines shows the demo-audio text. Any other record shows its
    // status text.
    binding.recordingTranscriptEmpty.text =
      if (local) getString(R.string.mr20_day_audio_demo) else getString(Mr20DayPreviewController.statusText(r.status))
    binding.recordingTranscriptEmpty.visibility = if (lines.isEmpty()) View.VISIBLE else View.GONE

    binding.recordingSummaryTab.setOnClickListener { showTab(false) }
    binding.recordingTranscriptTab.setOnClickListener { showTab(true) }
    // On first launch the bundle is null, so the comparison with true opens the summary tab.
    showTab(savedInstanceState?.getBoolean("transcript") == true)
  }

  private fun showTab(next: Boolean) {
    transcript = next
    binding.recordingScroll.visibility = if (next) View.GONE else View.VISIBLE
    binding.recordingTranscriptScroll.visibility = if (next) View.VISIBLE else View.GONE
    binding.recordingSummaryTabText.setTextColor(
      ContextCompat.getColor(this, if (next) R.color.mr20_day_body else R.color.mr20_day_accent)
    )
    binding.recordingTranscriptTabText.setTextColor(
      ContextCompat.getColor(this, if (next) R.color.mr20_day_accent else R.color.mr20_day_body)
    )
    // Posted so the tab and its label have been measured
    binding.recordingSubtabUnderline.post {
      val tab = if (next) binding.recordingTranscriptTab else binding.recordingSummaryTab
      val text = if (next) binding.recordingTranscriptTabText else binding.recordingSummaryTabText
      // The underline takes the label's width and is centred under the tab. For example, tab x
      // 100, tab width 200 and label width 120 give a translationX of 100 + 40 = 140.
      binding.recordingSubtabUnderline.updateLayoutParams { width = text.width }
      binding.recordingSubtabUnderline.translationX =
        tab.x + (tab.width - text.width) / 2f
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // This key must match the one onCreate reads when calling showTab.
    outState.putBoolean("transcript", transcript)
    super.onSaveInstanceState(outState)
  }

  override fun onDestroy() {
    // The header player is released only when binding exists. The early finish paths in onCreate
    // never create it.
    if (::binding.isInitialized) binding.recordingTranscriptHeader.transcriptHeaderPlayer.release()
    super.onDestroy()
  }

  /**
   * The holder only keeps the row binding, so onBindViewHolder can reach the row's views.
   */
  private class TranscriptHolder(val item: ItemFigTranscriptSpeakerBinding) : androidx.recyclerview.widget.RecyclerView.ViewHolder(item.root)
}
