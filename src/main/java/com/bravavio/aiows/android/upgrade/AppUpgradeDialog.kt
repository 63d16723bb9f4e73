/*
 * Shows a DialogFragment that offers the LatestVersion passed in its arguments, and downloads the
 * APK when the user asks. startDownload enqueues a DownloadManager request into the app's external
 * files dir. poll then re-queries that download on a main-thread Handler every 500 ms until it
 * succeeds or fails. onDownloaded checks the MD5 and install permission before handing the file to
 * ApkInstaller. Every failure path ends in showFailure, which builds diagnostics and reveals the
 * browser fallback. onStart and onDismiss report the dialog to AppUpgradeManager.
 */
package com.bravavio.aiows.android.upgrade

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.network.bean.LatestVersion
import com.bravavio.aiows.android.databinding.DialogAppUpgradeBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The in-app update prompt for a self-distributed APK: shows the release notes, downloads the APK
 * through DownloadManager with progress, checks its MD5 and hands it to the installer. A failed
 * download shows diagnostics and offers the browser. A forced update cannot be put off.
 */
class AppUpgradeDialog : DialogFragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView. Later code reaches views only through
     * binding?, so a poll or failure that arrives after the view is gone changes no UI.
     */
    private var binding: DialogAppUpgradeBinding? = null
    /**
     * Drives polling on the main thread. onDestroyView removes all of its pending callbacks, which
     * stops polling.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Stays -1 until enqueue succeeds. poll filters by this id.
     */
    private var downloadId = -1L

    /**
     * Read fresh from the arguments each time, so it survives recreation. requireArguments and
     * requireNotNull throw if the dialog was built without newInstance.
     */
    private val latest: LatestVersion
        get() = requireNotNull(requireArguments().getParcelable(ARG_LATEST))

    /** The version this dialog offers; AppUpgradeManager uses it to avoid showing it twice. */
    val displayedVersionCode: Int
        get() = arguments?.getParcelable<LatestVersion>(ARG_LATEST)?.versionCode ?: -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = DialogAppUpgradeBinding.inflate(inflater, container, false)
        binding = view
        // A forced update turns off back and outside-tap dismissal and hides the later button, so
        // the dialog can only be left by installing.
        isCancelable = !latest.forceUpdate
        // The title falls back to versionName when there is no release title.
        view.titleText.text = latest.releaseTitle ?: latest.versionName
        view.notesText.text = latest.releaseNotes.orEmpty()
        view.laterButton.visibility = if (latest.forceUpdate) View.GONE else View.VISIBLE
        view.laterButton.setOnClickListener { dismissAllowingStateLoss() }
        view.updateButton.setOnClickListener { startDownload() }
        view.browserDownloadButton.setOnClickListener {
            AppUpgradeManager.openInBrowser(requireActivity(), latest.apkUrl)
        }
        view.copyDiagnosticsButton.setOnClickListener {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("upgrade", view.diagnosticsText.text))
        }
        return view.root
    }

    override fun onStart() {
        super.onStart()
        // Registered on every start and unregistered in onDismiss, before the superclass runs its
        // own dismiss handling.
        AppUpgradeManager.dialogPresented(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        AppUpgradeManager.dialogDismissed(this)
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        binding = null
        super.onDestroyView()
    }

    /**
     * Example: versionCode 42 gives "upgrade-42.apk", so each version has its own target path.
     */
    private fun apkFile(): File =
        File(requireContext().getExternalFilesDir(null), "upgrade-${latest.versionCode}.apk")

    private fun startDownload() {
        val context = requireContext()
        val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        if (manager == null) {
            showFailure(diagnostics(AppUpgradeDownloadDiagnosticMapper.STATUS_DOWNLOAD_MANAGER_UNAVAILABLE, null, 0L, 0L))
            return
        }
        // Removes a file left by an earlier attempt at this version, so the MD5 check reads what
        // this download writes.
        val target = apkFile().also { it.delete() }
        downloadId = try {
            manager.enqueue(
                DownloadManager.Request(Uri.parse(latest.apkUrl))
                    .setDestinationUri(Uri.fromFile(target))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE),
            )
        } catch (e: Exception) {
            // Only the exception's class name is logged.
            Log.w(TAG, "enqueue failed: ${e.javaClass.simpleName}")
            showFailure(diagnostics(AppUpgradeDownloadDiagnosticMapper.STATUS_ENQUEUE_FAILED, null, 0L, 0L))
            return
        }
        // Disabled while the download runs so a second tap can't enqueue again. showFailure and
        // onDownloaded enable it again.
        binding?.updateButton?.isEnabled = false
        binding?.progressBar?.visibility = View.VISIBLE
        binding?.progressText?.visibility = View.VISIBLE
        poll(manager)
    }

    private fun poll(manager: DownloadManager) {
        // A null cursor or a row that is gone ends polling quietly, with no failure shown.
        val cursor = manager.query(DownloadManager.Query().setFilterById(downloadId)) ?: return
        cursor.use {
            if (!it.moveToFirst()) return
            val status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val reason = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
            val done = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val total = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                .takeIf { size -> size > 0 } ?: latest.apkSize
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> onDownloaded(done, total)
                DownloadManager.STATUS_FAILED -> showFailure(diagnostics(status, reason, done, total))
                else -> {
                    // Multiplies before dividing in Long: 3,000,000 of 12,000,000 bytes gives
                    // 300,000,000 / 12,000,000 = 25. Dividing first would give 0.
                    val percent = if (total > 0) (done * 100 / total).toInt() else 0
                    binding?.progressBar?.progress = percent
                    binding?.progressText?.text = "$percent%"
                    // Pending, running and paused states all keep polling.
                    handler.postDelayed({ poll(manager) }, POLL_MS)
                }
            }
        }
    }

    private fun onDownloaded(done: Long, total: Long) {
        val file = apkFile()
        val expected = latest.apkMd5
        // Without an MD5 from the server the file is installed as downloaded.
        if (!expected.isNullOrBlank() && !ApkInstaller.md5(file).equals(expected, ignoreCase = true)) {
            file.delete()
            Toast.makeText(requireContext(), R.string.upgrade_verify_failed, Toast.LENGTH_SHORT).show()
            showFailure(diagnostics(AppUpgradeDownloadDiagnosticMapper.STATUS_VERIFY_FAILED, null, done, total))
            return
        }
        val context = requireContext()
        // Without install permission, the user is sent to grant it and the button is enabled
        // again. A new tap runs startDownload, which deletes the file and downloads it again.
        if (!ApkInstaller.canInstall(context)) {
            ApkInstaller.requestInstallPermission(context)
            binding?.updateButton?.isEnabled = true
            return
        }
        ApkInstaller.installApk(context, file)
        binding?.updateButton?.isEnabled = true
        // A forced update stays open after the hand-off to the installer.
        if (!latest.forceUpdate) dismissAllowingStateLoss()
    }

    private fun diagnostics(status: Int, reason: Int?, done: Long, total: Long) = AppUpgradeDownloadDiagnostics(
        statusCode = status,
        reasonCode = reason,
        downloadedBytes = done,
        totalBytes = total,
        networkType = networkType(),
        manufacturer = Build.MANUFACTURER,
        model = Build.MODEL,
        sdkInt = Build.VERSION.SDK_INT,
        apkHost = runCatching { Uri.parse(latest.apkUrl).host }.getOrNull() ?: "-",
        checkedAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
    )

    private fun networkType(): String {
        val connectivity = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as? android.net.ConnectivityManager
        // Gives "NONE" when there is no connectivity service or no capabilities for the active
        // network.
        val caps = connectivity?.getNetworkCapabilities(connectivity.activeNetwork) ?: return "NONE"
        return when {
            // Wi-Fi is checked first, so a network that has both transports reports WIFI.
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            else -> "OTHER"
        }
    }

    private fun showFailure(diagnostics: AppUpgradeDownloadDiagnostics) {
        // Logs even when the view is already gone, so the diagnostics still reach the log.
        Log.w(TAG, "upgrade download failed: ${diagnostics.toLogFields()}")
        val view = binding ?: return
        view.updateButton.isEnabled = true
        view.progressBar.visibility = View.GONE
        view.progressText.visibility = View.GONE
        view.diagnosticsContainer.visibility = View.VISIBLE
        view.diagnosticsTitle.setText(R.string.upgrade_diagnostics_title)
        view.diagnosticsText.text = diagnostics.toBodyText(requireContext())
        view.browserDownloadButton.visibility = View.VISIBLE
        Toast.makeText(requireContext(), R.string.upgrade_download_failed, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val TAG = "AppUpgradeDialog"
        private const val ARG_LATEST = "latest"
        private const val POLL_MS = 500L

        /**
         * The LatestVersion is stored as a Parcelable argument, which the latest and
         * displayedVersionCode getters read back.
         */
        fun newInstance(latest: LatestVersion): AppUpgradeDialog =
            AppUpgradeDialog().apply { arguments = Bundle().apply { putParcelable(ARG_LATEST, latest) } }
    }
}
