/*
 * Builds an identity string: the owner, a colon, then the lowercase hex SHA-256 of the file's
 * bytes. The file is read in 8 KB chunks, and an IOException or SecurityException returns null.
 */
package com.bravavio.aiows.android.voiceprint

import java.io.File
import java.io.IOException
import java.security.MessageDigest

object VoiceprintAudioIdentity {
    fun read(file: File, owner: String): String? = try {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        "$owner:" + digest.digest().joinToString("") { "%02x".format(it) }
    } catch (e: IOException) {
        null
    } catch (e: SecurityException) {
        null
    }
}
