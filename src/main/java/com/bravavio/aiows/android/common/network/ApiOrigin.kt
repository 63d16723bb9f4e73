package com.bravavio.aiows.android.common.network

/**
 * Origin of the app's server. The JVM system property `hera.api.origin` overrides the production
 * host; runs and tests set it to the backend stand-in's loopback address (stubs/backend), and the
 * other hosts the app calls (the OSS upload endpoint the server hands out, the diagnostics gateway)
 * follow it while it is set.
 */
object ApiOrigin {
    const val PROPERTY = "hera.api.origin"
    const val DEFAULT = "https://api-global.service.example"

    /** The property's value without a trailing slash, or null when it is not set. */
    val override: String?
        get() = System.getProperty(PROPERTY)?.takeIf { it.isNotBlank() }?.trimEnd('/')

    val value: String
        get() = override ?: DEFAULT
}
