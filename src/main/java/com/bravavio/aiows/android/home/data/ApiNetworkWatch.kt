/*
 * Collects the API network availability flow and calls the sync's foreground handler for each true
 * value.
 */
package com.bravavio.aiows.android.home.data

import android.content.Context

import com.bravavio.aiows.android.common.network.NetworkManager

suspend fun AccountReadGuideSync.watchApiNetwork(context: Context) {
    NetworkManager.getInstance(context).apiNetworkAvailable.collect(ForegroundCollector(this))
}
