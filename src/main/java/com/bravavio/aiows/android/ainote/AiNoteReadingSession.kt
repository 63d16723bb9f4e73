package com.bravavio.aiows.android.ainote

/** Reading-language presentation of a dialog on top of one AI note generation. */
class AiNoteReadingSession {
    var outputLanguage:String?=null
        private set
    var showingOriginal=false
        private set

    /**
     * Defaults to the generation's own language; passing null clears the reading language.
     */
    fun consume(
        generation:AiNoteGeneration,
        readingOverride:String?=generation.outputLanguage,
    ){
        outputLanguage=readingOverride
        // Each new generation starts on the translated view, not the original.
        showingOriginal=false
    }

    fun showOriginal(value:Boolean){showingOriginal=value}

    fun close(){outputLanguage=null;showingOriginal=false}
}
