/*
 * Exception with a fixed message saying phone recording must finish before an account change.
 */
package com.bravavio.aiows.android.common.service

class PhoneRecordingAccountChangeBlockedException :
    IllegalStateException("Phone recording must finish before account change")
