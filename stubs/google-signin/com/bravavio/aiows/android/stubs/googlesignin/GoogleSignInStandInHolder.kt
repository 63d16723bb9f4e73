/*
 * Part of the Google sign-in stand-in (see GoogleSignInStandIn): the manifest <service> that carries the
 * androidx.credentials.CREDENTIAL_PROVIDER_KEY meta-data naming the stand-in provider. It is never bound.
 */
package com.bravavio.aiows.android.stubs.googlesignin

import android.app.Service
import android.content.Intent
import android.os.IBinder

class GoogleSignInStandInHolder : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
