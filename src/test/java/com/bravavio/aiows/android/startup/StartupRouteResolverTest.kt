/*
 * Checks StartupRouteResolver's decisions, which it makes from an auth snapshot and the welcome
 * state, using an in-memory flag store and fixed install times. Signed out on a fresh install goes
 * to welcome; signed in goes home and asks for welcome to be promoted to seen. After markSeen,
 * signed out goes to sign-in with no recovery notice, and an unreadable session goes to sign-in
 * with one.
 */
package com.bravavio.aiows.android.startup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartupRouteResolverTest {

    /**
     * value starts null, so the store reads as never marked; writeSync always reports success.
     */
    private class MemoryStorage(var value: String? = null) : FirstInstallWelcomeStore.Storage {
        override fun read(): String? = value
        override fun writeSync(value: String): Boolean { this.value = value; return true }
    }

    @Test
    fun firstInstallShowsWelcomeThenSignedInGoesHomeAndMarksWelcomeSeen() {
        val storage = MemoryStorage()
        // Fresh install: first install time equals last update time.
        val welcome = FirstInstallWelcomeStore(storage) { FirstInstallWelcomeStore.InstallTimes(1_000L, 1_000L) }

        assertEquals(StartupRoute.WELCOME, StartupRouteResolver.resolve(AuthSnapshot.NO_SESSION, welcome.current()).route)

        val signedIn = StartupRouteResolver.resolve(AuthSnapshot.SESSION_USABLE, welcome.current())
        assertEquals(StartupRoute.HOME, signedIn.route)
        assertTrue(signedIn.promoteWelcomeToSeen)
        // The test calls markSeen itself, acting on promoteWelcomeToSeen as the app would.
        welcome.markSeen()

        // Signed out after Welcome was seen: sign-in, without a recovery notice.
        val signedOut = StartupRouteResolver.resolve(AuthSnapshot.NO_SESSION, welcome.current())
        // Compares the whole decision, so the unnamed second field must also be false.
        assertEquals(StartupDecision(StartupRoute.AUTH, false, showRecoveryNotice = false), signedOut)
    }

    @Test
    fun unreadableSessionNeverGoesHome() {
        // Welcome is left pending, yet the route is still AUTH.
        val decision = StartupRouteResolver.resolve(AuthSnapshot.UNREADABLE, WelcomeState.PENDING)
        assertEquals(StartupRoute.AUTH, decision.route)
        assertTrue(decision.showRecoveryNotice)
    }
}
