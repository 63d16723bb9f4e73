package com.bravavio.aiows.android.box.filesync

object DeviceFileOrderedProgression {

    /**
     * Continue to the next file only after success or terminal failure;
     * any other outcome keeps the current file.
     */
    fun shouldContinue(settlement: DeviceFileSettlement): Boolean {
        // Any settlement other than these two keeps the current file, so ordering holds.
        return settlement == DeviceFileSettlement.SUCCESS ||
            settlement == DeviceFileSettlement.TERMINAL_FAILURE
    }
}
