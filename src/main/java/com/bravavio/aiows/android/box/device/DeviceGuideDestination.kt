/*
 * Lists the two named guide destinations, plus NONE for neither.
 */
package com.bravavio.aiows.android.box.device

internal enum class DeviceGuideDestination { HERA_CLIP, MR20, NONE }
