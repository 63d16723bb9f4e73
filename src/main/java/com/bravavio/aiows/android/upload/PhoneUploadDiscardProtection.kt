/*
 * The three possible discard protection outcomes.
 */
package com.bravavio.aiows.android.upload

enum class PhoneUploadDiscardProtection { AVAILABLE, RETAINED, UNAVAILABLE }
