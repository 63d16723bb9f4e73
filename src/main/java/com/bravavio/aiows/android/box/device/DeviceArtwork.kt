/*
 * Three artwork kinds, and only GENERIC_DEVICE skips the renderer's transparent-border trimming.
 */
package com.bravavio.aiows.android.box.device

enum class DeviceArtwork { HERA_CARD, MR20_WATCH, GENERIC_DEVICE }
