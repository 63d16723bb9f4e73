/*
 * Names three routes; each SseEventTicket carries one of them.
 */
package com.bravavio.aiows.android.common.network

enum class SseEventRoute { CURRENT, HISTORY, TRANSPORT }
