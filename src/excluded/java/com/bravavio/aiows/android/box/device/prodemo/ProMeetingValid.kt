/*
 * Wraps a ProMeetingOwnerAccess as a bound zero-argument function reference whose invoke returns
 * that object's valid() result.
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ProMeetingValid(access: Any?) : FunctionReferenceImpl(
    0, access, ProMeetingOwnerAccess::class.java, "valid", "valid()Z", 0,
), Function0<Boolean> {
    override fun invoke(): Boolean {
        return (receiver as ProMeetingOwnerAccess).valid()
    }
}
