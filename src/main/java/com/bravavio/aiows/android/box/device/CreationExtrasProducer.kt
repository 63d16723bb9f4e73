/*
 * Supplies ViewModel creation extras, calling the given producer when one is set and otherwise
 * reading the activity's default extras on each invocation.
 */
package com.bravavio.aiows.android.box.device

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
