package com.bravavio.aiows.android.box.device.prodemo

fun ProAgentLiveStatus.manusDiagnostic(): String =
    "STATE=$phase ERROR=$error QUARANTINE=${if (quarantined) 1 else 0}"

/**
 * Known support picks by provider; known lack of support (either flag false) always counts as
 * original; unknown yields false.
 */
fun isOriginalLiveProvider(a02Support: Boolean?, provider: String?, keyedSupported: Boolean? = null): Boolean =
    when {
        a02Support == true -> provider == "AGENTLIVE"
        a02Support == false || keyedSupported == false -> true
        else -> false
    }
