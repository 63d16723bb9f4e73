/*
 * Lifecycle phases carried by ProAgentLiveStatus.phase.
 */
package com.bravavio.aiows.android.box.device.prodemo

enum class ProAgentLivePhase { IDLE, PREPARING, CONNECTING, LIVE, STOPPING, FAILED }
