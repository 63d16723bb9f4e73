package com.bravavio.aiows.android.home.actions

/** The outcome of asking the server for a share link. */
internal sealed class ShareLinkResult {
    data class Success(val url: String) : ShareLinkResult()

    data class Failed(val kind: ShareLinkFailureKind) : ShareLinkResult()
}
