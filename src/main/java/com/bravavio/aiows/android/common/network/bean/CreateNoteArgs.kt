package com.bravavio.aiows.android.common.network.bean

/**
 * Arguments of a create-note function call in a chat message part; the app reads none of them.
 */
class CreateNoteArgs
