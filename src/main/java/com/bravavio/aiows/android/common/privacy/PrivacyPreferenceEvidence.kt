package com.bravavio.aiows.android.common.privacy

import android.content.Context
import android.content.SharedPreferences
import java.nio.file.Files

fun confirmedEmptyPrivacyPreferences(
    context: Context,
    name: String,
    prefs: SharedPreferences
): Boolean = try {
    // Confirmed empty only when the in-memory map is empty and the files on disk are empty or missing.
    require(prefs.all.isEmpty())
    val file = java.io.File(context.applicationInfo.dataDir, "shared_prefs/$name.xml")
    sequenceOf(file, java.io.File("${file.path}")).all { file ->
        emptyOrMissingPrivacyXml(file)
    }
} catch (_: Throwable) {
    false
}

// True when the file is missing or holds nothing but an empty <map> root.
private fun emptyOrMissingPrivacyXml(file: java.io.File): Boolean =
    try {
        Files.newInputStream(file.toPath()).use {
            val parser = android.util.Xml.newPullParser()
            parser.setInput(it, "UTF-8")
            var opened = false
            var closed = false
            var event = parser.nextToken()
            while (event != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                when (event) {
                    org.xmlpull.v1.XmlPullParser.START_TAG ->
                        if (opened || parser.depth != 1 || parser.name != "map" || parser.attributeCount != 0) {
                            return@use false
                        } else {
                            opened = true
                        }

                    org.xmlpull.v1.XmlPullParser.END_TAG ->
                        if (!opened || closed || parser.depth != 1 || parser.name != "map") {
                            return@use false
                        } else {
                            closed = true
                        }

                    org.xmlpull.v1.XmlPullParser.TEXT,
                    org.xmlpull.v1.XmlPullParser.CDSECT,
                    org.xmlpull.v1.XmlPullParser.IGNORABLE_WHITESPACE ->
                        if (parser.text?.isNotBlank() == true) return@use false

                    // Doctype declarations and entity references never appear in an empty
                    // SharedPreferences document.
                    org.xmlpull.v1.XmlPullParser.DOCDECL,
                    org.xmlpull.v1.XmlPullParser.ENTITY_REF -> return@use false

                    // Comments and processing instructions are skipped.
                    else -> {}
                }
                event = parser.nextToken()
            }
            opened && closed
        }
    } catch (_: java.nio.file.NoSuchFileException) {
        true
    } catch (_: Throwable) {
        false
    }
