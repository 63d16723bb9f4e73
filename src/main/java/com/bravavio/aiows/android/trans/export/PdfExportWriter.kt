/*
 * Renders the block list from PdfExportDocument onto paged Android PdfDocument canvases and writes
 * the result to the caller's stream. A private renderer shares three pieces of state: the open
 * page, the page number and a vertical cursor. Each block is laid out with StaticLayout and
 * checked against the page bottom, then drawn in slices of whole lines that fit the page. Every
 * finished page gets a divider line and a centred page number. startPage must run before any
 * drawing, since it finishes the previous page and resets the cursor.
 */
package com.bravavio.aiows.android.trans.export

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.OutputStream
import kotlin.math.roundToInt

internal object PdfExportWriter {
    fun write(
        output: OutputStream,
        content: ExportContent,
        options: TextExportOptions,
        labels: ExportLabels,
    ) {
        require(options.format == TextExportFormat.PDF)

        val document = PdfDocument()
        // The document is closed even when rendering or writing throws. The output stream is left
        // for the caller to close.
        try {
            PdfRenderer(document).render(PdfExportDocument.blocks(content, options, labels))
            document.writeTo(output)
        } finally {
            document.close()
        }
    }

    private class PdfRenderer(private val document: PdfDocument) {
        private var pageNumber = 0
        private var page: PdfDocument.Page? = null
        /**
         * Vertical position, in points, where the next block starts on the current page.
         * CONTENT_TOP means nothing has been drawn on this page yet.
         */
        private var cursorY = CONTENT_TOP

        fun render(blocks: List<PdfTextBlock>) {
            startPage()
            blocks.forEachIndexed { index, block ->
                drawBlock(block, blocks.getOrNull(index + 1))
            }
            finishPage()
        }

        private fun drawBlock(block: PdfTextBlock, next: PdfTextBlock?) {
            val style = styleSpec(block.style)
            val layout = createLayout(block.text, style)
            // Spacing before a block is dropped at the top of a page, so the first block sits
            // exactly at CONTENT_TOP.
            val beforeSpacing = if (cursorY == CONTENT_TOP) 0f else style.spacingBefore
            if (block.keepWithNext && next != null) {
                val nextStyle = styleSpec(next.style)
                val nextLayout = createLayout(next.text, nextStyle)
                val nextFirstLine = if (nextLayout.lineCount > 0) {
                    nextLayout.getLineBottom(0).toFloat()
                } else {
                    0f
                }
                // Reserves room for this block plus the next block's first line. For example, at
                // cursorY 700 with 16 spacing before, a heading 20 tall, 10 after and a first line
                // of 16, the total 762 fits under 790. At 740 the total is 802, so a new page
                // starts.
                ensureSpace(beforeSpacing + layout.height + style.spacingAfter + nextFirstLine)
            } else if (layout.height <= CONTENT_HEIGHT) {
                // A block no taller than one page moves whole to a new page when needed. Taller
                // blocks skip this check and are split by drawLayoutAcrossPages from the current
                // position.
                ensureSpace(beforeSpacing + layout.height)
            }

            // Recomputed after ensureSpace because a page break may have reset the cursor to
            // CONTENT_TOP, and in that case the spacing is skipped.
            cursorY += if (cursorY == CONTENT_TOP) 0f else style.spacingBefore
            drawLayoutAcrossPages(layout)
            cursorY += style.spacingAfter
        }

        private fun drawLayoutAcrossPages(layout: StaticLayout) {
            var startLine = 0
            while (startLine < layout.lineCount) {
                if (cursorY >= CONTENT_BOTTOM) startPage()
                val availableHeight = CONTENT_BOTTOM - cursorY
                // Take as many whole lines as fit in the remaining page height.
                var endLine = startLine
                while (endLine < layout.lineCount) {
                    val height = layout.getLineBottom(endLine) - layout.getLineTop(startLine)
                    if (height > availableHeight) break
                    endLine += 1
                }

                // When not even the first remaining line fits below the cursor, a fresh page is
                // started and the slice is tried again.
                if (endLine == startLine) {
                    startPage()
                    continue
                }

                val canvas = requireNotNull(page).canvas
                val sourceTop = layout.getLineTop(startLine).toFloat()
                val sourceHeight =
                    (layout.getLineBottom(endLine - 1) - layout.getLineTop(startLine)).toFloat()
                // StaticLayout.draw paints the whole layout. The translate moves line startLine to
                // the cursor, and the clip limits painting to the chosen lines; restore undoes
                // both.
                canvas.save()
                canvas.clipRect(
                    MARGIN_LEFT,
                    cursorY,
                    MARGIN_LEFT + CONTENT_WIDTH,
                    cursorY + sourceHeight,
                )
                canvas.translate(MARGIN_LEFT, cursorY - sourceTop)
                layout.draw(canvas)
                canvas.restore()

                cursorY += sourceHeight
                startLine = endLine
                // Any remaining lines continue on a new page, because the inner loop stopped only
                // when the next line would not fit.
                if (startLine < layout.lineCount) startPage()
            }
        }

        private fun ensureSpace(requiredHeight: Float) {
            if (cursorY + requiredHeight > CONTENT_BOTTOM) startPage()
        }

        private fun startPage() {
            finishPage()
            pageNumber += 1
            val startedPage = document.startPage(
                PdfDocument.PageInfo.Builder(
                    PAGE_WIDTH,
                    PAGE_HEIGHT,
                    pageNumber,
                ).create()
            )
            page = startedPage
            startedPage.canvas.drawColor(Color.WHITE)
            cursorY = CONTENT_TOP
        }

        private fun finishPage() {
            // Returns at once when no page is open, which lets startPage call this even before the
            // first page exists.
            val active = page ?: return
            val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = COLOR_MUTED
                textSize = 9f
                textAlign = Paint.Align.CENTER
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            }
            active.canvas.drawLine(
                MARGIN_LEFT,
                FOOTER_LINE_Y,
                MARGIN_LEFT + CONTENT_WIDTH,
                FOOTER_LINE_Y,
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = COLOR_DIVIDER
                    strokeWidth = 0.75f
                },
            )
            active.canvas.drawText(
                pageNumber.toString(),
                PAGE_WIDTH / 2f,
                FOOTER_TEXT_Y,
                footerPaint,
            )
            document.finishPage(active)
            // Clearing the page marks it finished, so the final finishPage call from render does
            // not finish it twice.
            page = null
        }

        private fun createLayout(text: String, style: StyleSpec): StaticLayout {
            val textPaint = TextPaint(
                Paint.ANTI_ALIAS_FLAG or
                    Paint.SUBPIXEL_TEXT_FLAG
            ).apply {
                color = style.color
                textSize = style.textSize
                typeface = Typeface.create("sans-serif", style.typefaceStyle)
            }
            return StaticLayout.Builder.obtain(
                text,
                0,
                text.length,
                textPaint,
                CONTENT_WIDTH.roundToInt(),
            )
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(0f, style.lineSpacingMultiplier)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                .build()
        }
    }

    private data class StyleSpec(
        val textSize: Float,
        val color: Int,
        val typefaceStyle: Int,
        val lineSpacingMultiplier: Float,
        val spacingBefore: Float,
        val spacingAfter: Float,
    )

    /**
     * Maps each block style to font size, color, weight and line-spacing multiplier, plus the
     * points added before and after the block.
     */
    private fun styleSpec(style: PdfTextStyle): StyleSpec = when (style) {
        PdfTextStyle.TITLE -> StyleSpec(24f, COLOR_TITLE, Typeface.BOLD, 1.12f, 0f, 24f)
        PdfTextStyle.HEADING -> StyleSpec(16f, COLOR_ACCENT, Typeface.BOLD, 1.15f, 16f, 10f)
        PdfTextStyle.META -> StyleSpec(10.5f, COLOR_META, Typeface.BOLD, 1.2f, 8f, 3f)
        PdfTextStyle.BODY -> StyleSpec(11f, COLOR_BODY, Typeface.NORMAL, 1.45f, 0f, 9f)
        PdfTextStyle.ACTION_ITEM -> StyleSpec(11f, COLOR_BODY, Typeface.NORMAL, 1.4f, 1f, 7f)
    }

    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842
    private const val MARGIN_LEFT = 56f
    private const val CONTENT_WIDTH = 483f
    private const val CONTENT_TOP = 58f
    private const val CONTENT_BOTTOM = 790f
    /**
     * Gives 732 points of usable height per page, which is 790 minus 58.
     */
    private const val CONTENT_HEIGHT = CONTENT_BOTTOM - CONTENT_TOP
    private const val FOOTER_LINE_Y = 806f
    private const val FOOTER_TEXT_Y = 824f

    private val COLOR_TITLE = Color.rgb(11, 37, 69)
    private val COLOR_ACCENT = Color.rgb(46, 116, 181)
    private val COLOR_META = Color.rgb(31, 77, 120)
    private val COLOR_BODY = Color.rgb(31, 41, 55)
    private val COLOR_MUTED = Color.rgb(107, 114, 128)
    private val COLOR_DIVIDER = Color.rgb(229, 231, 235)
}
