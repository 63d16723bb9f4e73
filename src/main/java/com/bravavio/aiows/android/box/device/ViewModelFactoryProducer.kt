/*
 * Returns the activity's default ViewModel factory, read again each time the producer is invoked.
 */
package com.bravavio.aiows.android.box.device

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryProducer(
    private val activity: ComponentActivity
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
}
