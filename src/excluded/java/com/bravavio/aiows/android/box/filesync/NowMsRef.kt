package com.bravavio.aiows.android.box.filesync

/**
 * Bound reference to the platform clock. It lets the socket reader read time without holding the
 * platform.
 */
internal class NowMsRef(
    platform: Mr20WifiPlatform,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    platform,
    Mr20WifiPlatform::class.java,
    "nowMs",
    "nowMs()J",
    0,
), kotlin.jvm.functions.Function0<Long> {
    override fun invoke(): Long = (receiver as Mr20WifiPlatform).nowMs()
}
