/*
 * Pairs a required note name with its CreateNoteArgs arguments.
 */
package com.bravavio.aiows.android.common.network.bean

data class CreateNoteRequest(
    val name: String,
    val args: CreateNoteArgs,
)
