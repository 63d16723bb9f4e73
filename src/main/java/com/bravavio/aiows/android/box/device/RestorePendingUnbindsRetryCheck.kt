package com.bravavio.aiows.android.box.device

/**
 * Lets account unbind retries during pending unbind restoration use the processor's
 * canRetryAccountUnbind rule as a plain predicate.
 */
internal class RestorePendingUnbindsRetryCheck(
    private val processor: DeviceBindingProcessor
) : (DeviceBindingState) -> Boolean {
    override fun invoke(state: DeviceBindingState) = processor.canRetryAccountUnbind(state)
}
