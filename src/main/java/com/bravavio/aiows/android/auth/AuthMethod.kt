/*
 * Lists authentication methods, and only Firebase is defined.
 */
package com.bravavio.aiows.android.auth

enum class AuthMethod {
    FIREBASE
}
