/*
 * Shows a confirm/cancel dialog before syncing device files. newInstance packs the files and their
 * count into fragment arguments, onCreate unpacks them, and setupViews wires both buttons to a
 * listener that is dismissed with the dialog. The listener comes either from a host context
 * implementing the interface (onAttach) or from setFileSyncDialogListener, and is cleared on
 * detach. Only the count is shown to the user; the file list view is hidden.
 */
package com.bravavio.aiows.android.box.filesync

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.common.localization.AppLocaleResolver

/**
 * 文件同步确认对话框
 */
class FileSyncDialog : DialogFragment() {
    
    private var files: List<DeviceFileSyncManager.DeviceFile> = emptyList()
    /**
     * Read from its own argument and defaults to 0; this value, not files.size, sets the quantity
     * of the plural message.
     */
    private var fileCount: Int = 0
    
    private var listener: FileSyncDialogListener? = null
    
    companion object {
        private const val ARG_FILES = "files"
        private const val ARG_FILE_COUNT = "file_count"
        
        /**
         * 创建文件同步确认对话框
         * @param files 待同步的文件列表
         * @return 文件同步确认对话框
         */
        fun newInstance(files: List<DeviceFileSyncManager.DeviceFile>
        ): FileSyncDialog {
            val dialog = FileSyncDialog()
            val args = Bundle()
            
            // 将文件列表转换为可序列化的格式
            val fileParcelables = files.map { FileSyncParcelable(it) }
            // Wrapped in ArrayList because putParcelableArrayList requires that type rather than a
            // plain List.
            args.putParcelableArrayList(ARG_FILES, ArrayList(fileParcelables))
            args.putInt(ARG_FILE_COUNT, files.size)
            
            dialog.arguments = args
            return dialog
        }
    }
    
    /**
     * 文件同步确认对话框监听器
     */
    interface FileSyncDialogListener {
        /**
         * 确认同步
         * @param files 待同步的文件列表
         */
        fun onConfirmSync(files: List<DeviceFileSyncManager.DeviceFile>
        )
        
        /**
         * 取消同步
         */
        fun onCancelSync()
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Without arguments, for example when built without newInstance, files stay empty and
        // fileCount stays 0.
        arguments?.let { args ->
            @Suppress("DEPRECATION")
            val fileParcelables = args.getParcelableArrayList<FileSyncParcelable>(ARG_FILES)
            // A missing list yields an empty list, so onConfirmSync then receives no files.
            files = fileParcelables?.map { it.toDeviceFile() } ?: emptyList()
            fileCount = args.getInt(ARG_FILE_COUNT, 0)
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_file_sync_confirm, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        setupViews(view)
    }
    
    private fun setupViews(
        view: View
    ) {
        val titleText = view.findViewById<TextView>(R.id.title_text)
        val messageText = view.findViewById<TextView>(R.id.message_text)
        val confirmButton = view.findViewById<Button>(R.id.confirm_button)
        val cancelButton = view.findViewById<Button>(R.id.cancel_button)
        
        // 设置标题
        titleText.text = getString(R.string.file_sync_dialog_title)
        
        // 设置消息内容（仅当前用户语言解析的复数消息）
        messageText.text = AppLocaleResolver.quantityString(
            context = requireContext(),
            id = R.plurals.file_sync_dialog_message,
            quantity = fileCount,
            fileCount,
        )
        
        // Looked up as nullable so a layout without this id does not fail; when the view is
        // present it is hidden.
        val fileRecycler = view.findViewById<RecyclerView?>(R.id.file_list_recycler_view)
        // 不显示文件列表，隐藏容器
        fileRecycler?.visibility = View.GONE
        
        // 设置按钮
        confirmButton.text = getString(R.string.file_sync_dialog_confirm)
        // The listener runs before dismiss; with no listener set, clicking only closes the dialog.
        confirmButton.setOnClickListener {
            listener?.onConfirmSync(files)
            dismiss()
        }
        
        cancelButton.text = getString(R.string.file_sync_dialog_cancel)
        cancelButton.setOnClickListener {
            listener?.onCancelSync()
            dismiss()
        }
    }
    
    override fun onAttach(context: Context
    ) {
        super.onAttach(context)
        
        // Only a host context that implements the interface replaces the listener; otherwise a
        // listener set earlier is kept.
        if (context is FileSyncDialogListener) {
            listener = context
        }
    }
    
    override fun onDetach() {
        super.onDetach()
        // This also drops a listener given through setFileSyncDialogListener, so it must be set
        // again after the fragment reattaches.
        listener = null
    }
    
    /**
     * 设置监听器
     * @param listener 文件同步确认对话框监听器
     */
    fun setFileSyncDialogListener(listener: FileSyncDialogListener
    ) {
        // If this is called before attach and the host context implements the interface, onAttach
        // overwrites the listener set here.
        this.listener = listener
    }
}
