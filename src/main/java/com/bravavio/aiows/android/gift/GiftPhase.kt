/*
 * Enumerates five gift phases; the values carry no data or behaviour.
 */
package com.bravavio.aiows.android.gift

enum class GiftPhase { HIDDEN, READY, RETRY, CONFIRMING, SUCCESS }
