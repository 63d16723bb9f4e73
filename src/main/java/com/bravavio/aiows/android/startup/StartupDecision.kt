/*
 * Startup routing result: the route, Welcome promotion and recovery-notice flags.
 */
package com.bravavio.aiows.android.startup

data class StartupDecision(
    val route: StartupRoute,
    val promoteWelcomeToSeen: Boolean,
    val showRecoveryNotice: Boolean,
)
