/*
 * Wraps a ProMeetingOwnerAccess as a bound zero-argument function reference whose invoke returns
 * that object's bearer().
 */
package com.bravavio.aiows.android.box.device.prodemo

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class ProMeetingBearer(access: Any?) : FunctionReferenceImpl(
    0, access, ProMeetingOwnerAccess::class.java, "bearer", "bearer()Ljava/lang/String;", 0,
), Function0<String> {
    override fun invoke(): String {
        // The receiver is typed Any?, so a receiver that is not a ProMeetingOwnerAccess fails at
        // this cast.
        return (receiver as ProMeetingOwnerAccess).bearer()
    }
}
