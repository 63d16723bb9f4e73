/*
 * Draws the share card off-screen from its layout and writes it to a fixed PNG file under the
 * cache folder. render first draws on the caller's coroutine context, then moves only the file
 * write and the URI lookup onto Dispatchers.IO. Each stage catches its own failure, logs it and
 * returns null instead of throwing. Each call overwrites the same file, so the URI always points
 * at the newest card.
 */
package com.bravavio.aiows.android.home.aichat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.FileProvider
import com.bravavio.aiows.android.databinding.ViewSharePreviewCardBinding
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders the share card (label, title, body of [ViewSharePreviewCardBinding]) into a PNG in the
 * cache folder and hands it out through the app's FileProvider. Returns null when the card could
 * not be drawn or written, so the share goes on as text only.
 */
object ShareCardRenderer {

    private const val TAG = "ShareCardRenderer"
    /**
     * The width is converted to pixels by screen density: at density 3.0 this gives a 1080 px wide
     * card.
     */
    private const val CARD_WIDTH_DP = 360
    private const val SHARE_DIR = "share"
    private const val CARD_FILE = "ai_share_card.png"

    suspend fun render(context: Context, label: String, title: String, body: String): Uri? {
        // Inflating and drawing views stays on the caller's dispatcher, and only the disk work
        // below switches to IO.
        val bitmap = runCatching { draw(context, label, title, body) }
            .onFailure { Log.w(TAG, "card draw failed: $it") }
            .getOrNull() ?: return null
        return withContext(Dispatchers.IO) {
            runCatching {
                // The result of mkdirs is ignored. If the folder cannot be made, the write below
                // throws and is caught as a write failure.
                val dir = File(context.cacheDir, SHARE_DIR).apply { mkdirs() }
                val file = File(dir, CARD_FILE)
                // PNG is lossless, so the quality argument of 100 has no effect.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                // The authority is the package name plus ".fileprovider", and a provider must be
                // declared with it. Otherwise getUriForFile throws and render returns null.
                FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
            }.onFailure { Log.w(TAG, "card write failed: $it") }.getOrNull()
        }
    }

    private fun draw(context: Context, label: String, title: String, body: String): Bitmap {
        val binding = ViewSharePreviewCardBinding.inflate(LayoutInflater.from(context))
        binding.sharePreviewLabel.text = label
        binding.sharePreviewHeading.text = title
        binding.sharePreviewBody.text = body
        val root = binding.root
        val width = (CARD_WIDTH_DP * context.resources.displayMetrics.density).toInt()
        // The width is fixed exactly while the height is unspecified, so the card grows to fit
        // however long the body text is.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        // Laying out is needed before drawing, otherwise the child views have no positions.
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        // createBitmap rejects a zero size, so an empty measure is raised to 1 px.
        val bitmap = Bitmap.createBitmap(
            root.measuredWidth.coerceAtLeast(1),
            root.measuredHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888,
        )
        val canvas = Canvas(bitmap)
        // The card is painted on white so that transparent parts of the layout do not come out
        // transparent in the PNG.
        canvas.drawColor(Color.WHITE)
        root.draw(canvas)
        return bitmap
    }
}
