/*
 * Pairs one status value with its count.
 */
package com.bravavio.aiows.android.db.dao

data class CardStatusCount(val status: Int, val count: Int)
