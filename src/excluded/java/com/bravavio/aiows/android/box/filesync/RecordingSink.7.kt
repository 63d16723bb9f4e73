/*
 * Holds a recording root directory and an inner Session class whose fields keep per-session state:
 * a request, a part file, a resume metadata file, a running digest, byte offsets and flags.
 */
package com.bravavio.aiows.android.box.filesync

import com.google.gson.Gson
import com.bravavio.aiows.android.box.device.DeviceType
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties

class RecordingSink(
    private val recordingRootDir: File
) {

    /**
     * Being inner, each Session keeps a reference to its RecordingSink and so can reach
     * recordingRootDir.
     */
    inner class Session {
        /**
         * Reading any lateinit field before it is assigned throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var request: RecordingSinkRequest
        private lateinit var partFile: File
        private lateinit var resumeMetadataFile: File
        /**
         * Null means no size has been set.
         */
        private var authoritativeSizeBytes: Long? = null
        private lateinit var prefixDigest: MessageDigest
        private var committedFinal = false
        private var pendingFinalSourceVerification = false
        private var durableOffsetBytes = 0L
        private var trustedOffsetBytes = 0L
        private var checkpointIntervalBytes = 0L
        private var trustTcpAfterCheckpoint = false
        private var acceptedLossForMetadata: Mr20PlayableLossAcceptance? = null
        private var receivedViaWifi = false

        /**
         * Null until a final file is assigned.
         */
        private var finalFile: File? = null
    }

}
