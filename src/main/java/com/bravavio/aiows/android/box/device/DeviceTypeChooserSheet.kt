/*
 * Bottom sheet where the user picks a device type to scan for. The choice is reported through the
 * onSelected callback, which the caller must set before the view is created. Because the lambda is
 * a plain field, it is not restored when the framework recreates the fragment. A sheet created
 * without the callback therefore dismisses itself at once instead of offering options that do
 * nothing.
 */
package com.bravavio.aiows.android.box.device

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.bravavio.aiows.android.R
import com.bravavio.aiows.android.databinding.SheetDeviceTypeChooserBinding

class DeviceTypeChooserSheet : BottomSheetDialogFragment() {
    private var _binding: SheetDeviceTypeChooserBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    var onSelected: ((DeviceType) -> Unit)? = null

    override fun getTheme(): Int {
        return R.style.Theme_AIOws_BottomSheet
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = SheetDeviceTypeChooserBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (onSelected == null) {
            // Allowing state loss avoids an exception if the host has already saved its state.
            dismissAllowingStateLoss()
            return
        }
        renderDeviceArtwork(
            binding.chooserCardArtwork,
            DeviceArtwork.HERA_CARD,
            R.drawable.device_artwork_hera_card,
        )
        renderDeviceArtwork(
            binding.chooserBondArtwork,
            DeviceArtwork.MR20_WATCH,
            R.drawable.device_artwork_hera_card,
        )
        binding.cancelButton.setOnClickListener { dismiss() }
        binding.heraCardOption.setOnClickListener { select(DeviceType.HERA_CLIP) }
        binding.mr20Option.setOnClickListener { select(DeviceType.MR20) }
    }

    private fun select(type: DeviceType) {
        continueToScan(type)
    }

    private fun continueToScan(type: DeviceType) {
        // The callback runs before dismiss, while the sheet is still attached.
        onSelected?.invoke(type)
        dismiss()
    }

    override fun onDestroyView() {
        // Cleared so the fragment does not keep the destroyed view hierarchy alive.
        _binding = null
        super.onDestroyView()
    }
}
