/*
 * Returns the activity's ViewModelStore each time the producer is invoked.
 */
package com.bravavio.aiows.android.box.device

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
