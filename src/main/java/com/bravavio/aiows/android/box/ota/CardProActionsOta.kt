/*
 * Builds and parses the byte frames of an OTA firmware update carried over a GATT service, without
 * doing any I/O itself. Image.verify checks the header, bank table, CRCs, revision and SHA-256 of
 * an image before a Session can use it. The caller writes the frame from Session.start(), feeds
 * each Frame returned by Decoder.receive into Session.receive, and sends the writes it returns;
 * validationAckSent and verifyBoot then finish the exchange. Every frame has the same layout: SOH,
 * a command byte, OTA_SOT, a little-endian two-byte payload length, and a payload made of
 * tag-length-value fields.
 */
package com.bravavio.aiows.android.box.ota

import java.security.MessageDigest
import java.util.BitSet
import java.util.zip.CRC32

/** Network-free builder and parser for the Card-Pro Actions OTA protocol. */
object CardProActionsOta {
  const val SERVICE = "e49a25f8-f69a-11e8-8eb2-f2801f1b9fd1"
  const val WRITE_CHARACTERISTIC = "e49a25e0-f69a-11e8-8eb2-f2801f1b9fd1"
  const val NOTIFY_CHARACTERISTIC = "e49a28e1-f69a-11e8-8eb2-f2801f1b9fd1"

  /**
   * The image must be larger than this header, so it always carries at least one byte after it.
   */
  private const val HEADER_SIZE = 1024
  private const val MAX_IMAGE_SIZE = 2 * 1024 * 1024
  /**
   * 16383 is the largest length that fits the two-byte length field.
   */
  private const val MAX_PAYLOAD = 16 * 1024 - 1

  private const val SOH: Byte = 0x09
  private const val OTA_SOT: Byte = 0x80.toByte()

  private const val CMD_CHECK = 0x01
  private const val CMD_VERSION_COMPARE = 0x02
  private const val CMD_IMAGE_INFO = 0x03
  private const val CMD_IMAGE = 0x04
  private const val CMD_VALIDATE = 0x06
  private const val CMD_FAILURE = 0x08
  private const val CMD_START_TRANSFER = 0x09
  private const val CMD_IMAGE_CRC = 0x0B

  /**
   * Tag numbers are read per command, so several constants share one value.
   */
  private const val TAG_NEW_VERSION = 0x01
  private const val TAG_SIZE = 0x03
  private const val TAG_PAYLOAD_CRC = 0x04
  private const val TAG_INTERVAL = 0x04
  private const val TAG_COMPRESSION = 0x05
  private const val TAG_COMPARE = 0x09
  private const val TAG_RESPONSE_TIMEOUT = 0x0A
  private const val TAG_OFFSET = 0x01
  private const val TAG_LENGTH = 0x02
  private const val TAG_FILE = 0x03
  private const val TAG_RESULT = 0x01
  private const val TAG_FAIL_REASON = 0x7F

  /** One parsed frame. */
  data class Frame(
    val command: Int,
    val payload: ByteArray,
  )

  /** Reassembles frames from arbitrary GATT notification boundaries. */
  class Decoder {
    /**
     * Holds the bytes of an incomplete frame from one receive call to the next.
     */
    private var pending = ByteArray(0)

    fun receive(notification: ByteArray): List<Frame> {
      require(notification.size <= 512)
      val bytes = pending + notification
      val frames = mutableListOf<Frame>()
      var index = 0
      // Five header bytes are needed before the length is known; fewer are left pending.
      while (bytes.size - index >= 5) {
        // A stream that is out of sync throws instead of resynchronising, and the throw leaves
        // pending unchanged.
        require(bytes[index] == SOH && bytes[index + 2] == OTA_SOT)
        val payloadLength = read(bytes, index + 3, 2).toInt()
        require(payloadLength <= MAX_PAYLOAD)
        val frameLength = 5 + payloadLength
        // For example, 8 buffered bytes whose length field reads 10 need 15 bytes, so the loop
        // stops and all 8 bytes stay pending.
        if (bytes.size - index < frameLength) break
        val payloadOffset = index + 5
        val payloadEnd = payloadOffset + payloadLength
        frames +=
          Frame(bytes[index + 1].toInt() and 0xff, bytes.copyOfRange(payloadOffset, payloadEnd))
        index += frameLength
      }
      pending = bytes.copyOfRange(index, bytes.size)
      return frames
    }
  }

  /**
   * A successful run goes READY, HANDSHAKE, NEGOTIATION, TRANSFER, VALIDATED, AWAITING_REBOOT,
   * VERIFIED. REJECTED ends the run.
   */
  enum class Phase { READY, HANDSHAKE, NEGOTIATION, TRANSFER, VALIDATED, AWAITING_REBOOT, REJECTED, VERIFIED }

  /** Commands to write, plus accepted-unit timing and any range to acknowledge after each write. */
  data class Response(
    val writes: Sequence<ByteArray>,
    val unitIntervalMillis: Int = 0,
    val requestedRange: IntRange? = null,
  )

  class TransferProgress internal constructor(imageSize: Int) {
    /**
     * One bit for each image byte offset.
     */
    private val confirmed = BitSet(imageSize)

    var acknowledgedBytes = 0
      private set

    /**
     * The range end is inclusive, hence the +1. Overlapping or repeated ranges count once, so
     * acknowledging 0..99 twice leaves 100.
     */
    fun acknowledge(range: IntRange) {
      confirmed.set(range.first, range.last + 1)
      acknowledgedBytes = confirmed.cardinality()
    }
  }

  /** Integrity-checked image bytes. */
  class Image private constructor(
    private val bytes: ByteArray,
    val revision: String,
    val versionCode: Long,
    val headerCrc: Long,
  ) {
    internal val size: Int
      get() = bytes.size

    companion object {
      fun verify(
        input: ByteArray,
        expectedSha256: ByteArray,
        expectedRevision: String,
      ): Image {
        require(input.size in (HEADER_SIZE + 1)..MAX_IMAGE_SIZE)
        require(expectedSha256.size == 32)
        // Works on a copy, so later changes to input cannot alter the verified bytes.
        val bytes = input.copyOf()
        require(bytes.copyOfRange(0, 4).contentEquals("AOTA".toByteArray()))
        // All header numbers are little-endian. The header size appears at 10 and 18, field 16
        // must equal 512 (where the bank loop reads entries), and field 20 must equal the whole
        // image length.
        require(
          read(bytes, 10, 2) == HEADER_SIZE.toLong() &&
            read(bytes, 16, 2) == 512L,
        )
        require(
          read(bytes, 18, 2) == HEADER_SIZE.toLong() &&
            read(bytes, 20, 4) == bytes.size.toLong(),
        )
        // The CRC at 4 covers bytes 8..1023 (1016 bytes). The CRC at 24 covers everything after
        // the header.
        val headerCrc = read(bytes, 4, 4)
        require(crc32(bytes, 8, 1016) == headerCrc)
        require(crc32(bytes, HEADER_SIZE, bytes.size - HEADER_SIZE) == read(bytes, 24, 4))

        // At most 16 entries of 32 bytes starting at 512 end by byte 1024, so the table stays
        // inside the header.
        val bankCount = read(bytes, 12, 2).toInt()
        require(bankCount in 1..16)
        val names = mutableSetOf<String>()
        val physicalRanges = mutableListOf<IntRange>()
        for (bank in 0 until bankCount) {
          val entry = 512 + bank * 32
          // Each bank name must be printable ASCII and unique.
          require(names.add(ascii(bytes, entry, 12)))
          val offset = read(bytes, entry + 16, 4)
          val length = read(bytes, entry + 20, 4)
          require(offset >= HEADER_SIZE && length > 0 && offset + length <= bytes.size)
          val range = offset.toInt() until (offset + length).toInt()
          // Both ends are inclusive: 1024..2047 and 2048..3071 pass, but 1024..2048 against
          // 2048..3071 throws.
          require(physicalRanges.none { range.first <= it.last && it.first <= range.last })
          physicalRanges += range
          require(crc32(bytes, range.first, length.toInt()) == read(bytes, entry + 28, 4))
        }

        val revision = ascii(bytes, 64, 32)
        val versionCode = read(bytes, 124, 4)
        require(revision == expectedRevision && versionCode > 0)
        // Checks the SHA-256 of the whole image against the expected digest.
        require(MessageDigest.isEqual(MessageDigest.getInstance("SHA-256").digest(bytes), expectedSha256))
        return Image(bytes, revision, versionCode, headerCrc)
      }
    }

    /**
     * The payload is the sequence number's low byte (it wraps after 255), then, if crc is set, a
     * four-byte little-endian CRC of the data, then the data. The caller keeps offset + length
     * within the image.
     */
    internal fun unit(
      offset: Int,
      length: Int,
      sequence: Int,
      crc: Boolean,
    ): ByteArray {
      val data = bytes.copyOfRange(offset, offset + length)
      val integrity = if (crc) le(crc32(data), 4) else ByteArray(0)
      return frame(
        if (crc) CMD_IMAGE_CRC else CMD_IMAGE,
        byteArrayOf(sequence.toByte()) + integrity + data,
      )
    }
  }

  /** Drives one image transfer. */
  class Session(private val image: Image) {
    var phase = Phase.READY
      private set

    private var unitBytes = 0
    private var intervalMillis = 0
    private var crc = false

    /**
     * Allowed only once, from READY.
     */
    fun start(): ByteArray {
      check(phase == Phase.READY)
      phase = Phase.HANDSHAKE
      // Sends the version code and the header CRC as four-byte fields, followed by fixed one-byte
      // and four-byte fields.
      val payload =
        tlv(TAG_NEW_VERSION, image.versionCode, 4) +
          tlv(TAG_SIZE, image.headerCrc, 4) +
          tlv(TAG_PAYLOAD_CRC, 0, 1) +
          tlv(TAG_COMPARE, 1, 1) +
          tlv(TAG_RESPONSE_TIMEOUT, 0, 4)
      return frame(CMD_CHECK, payload)
    }

    fun receive(frame: Frame): Response {
      // A failure frame ends the run without writes only in the active phases; in any other phase
      // it reaches the error branch.
      if (frame.command == CMD_FAILURE &&
        phase in setOf(Phase.HANDSHAKE, Phase.NEGOTIATION, Phase.TRANSFER)
      ) {
        phase = Phase.REJECTED
        return Response(emptySequence())
      }
      // A malformed payload or a repeated tag throws before any phase change.
      val fields = fields(frame.payload)
      return when (phase to frame.command) {
        Phase.HANDSHAKE to CMD_CHECK -> {
          val result = value(fields, TAG_FAIL_REASON, 4)
          // Any other value marks the session REJECTED before throwing.
          if (result != 100_000L) {
            phase = Phase.REJECTED
            throw IllegalArgumentException("Actions OTA rejected: $result")
          }
          // The low bit of the compare field turns on per-unit CRC; a missing field leaves it off.
          crc = fields[TAG_COMPARE]?.let { value(fields, TAG_COMPARE, 1) and 1L != 0L } ?: false
          phase = Phase.NEGOTIATION
          Response(sequenceOf(frame(CMD_VERSION_COMPARE)))
        }

        Phase.NEGOTIATION to CMD_VERSION_COMPARE -> {
          val blockSize = value(fields, TAG_SIZE, 2).toInt()
          // A unit adds 1 sequence byte and up to 4 CRC bytes, so 1 + 4 + blockSize stays within
          // MAX_PAYLOAD.
          require(blockSize in 1..(MAX_PAYLOAD - 5))
          val compression = value(fields, TAG_COMPRESSION, 1)
          require(compression == 0L)
          unitBytes = blockSize
          intervalMillis = value(fields, TAG_INTERVAL, 2).toInt()
          phase = Phase.TRANSFER
          Response(sequenceOf(frame(CMD_START_TRANSFER, tlv(TAG_OFFSET, 1, 1))))
        }

        // Image units are built lazily, one per element, as the write sequence is consumed.
        Phase.TRANSFER to CMD_IMAGE_INFO -> {
          val offset = value(fields, TAG_OFFSET, 4)
          val length = value(fields, TAG_LENGTH, 4)
          val file = value(fields, TAG_FILE, 1)
          require(file == 0L && length > 0 && offset + length <= image.size)
          val end = (offset + length).toInt()
          // Copied into vals so the lazy sequence captures the values as they are now.
          val unitSize = unitBytes
          val includeCrc = crc
          val first = offset.toInt()
          Response(
            writes =
              (first until end step unitSize).asSequence().mapIndexed { sequence, unitOffset ->
                image.unit(unitOffset, minOf(unitSize, end - unitOffset), sequence, includeCrc)
              },
            unitIntervalMillis = intervalMillis,
            requestedRange = first until end,
          )
        }

        Phase.TRANSFER to CMD_VALIDATE -> {
          val result = value(fields, TAG_RESULT, 1)
          require(result in 0L..1L)
          // The validate acknowledgement is sent whether the result is accepted or not.
          phase = if (result == 1L) Phase.VALIDATED else Phase.REJECTED
          Response(sequenceOf(frame(CMD_VALIDATE)))
        }
        else -> error("Unexpected Actions OTA command ${frame.command} in $phase")
      }
    }

    /** Call after [Response.writes] has completed successfully. */
    fun validationAckSent() {
      // Requires a successful validate result first.
      check(phase == Phase.VALIDATED)
      phase = Phase.AWAITING_REBOOT
    }

    // Confirms that the revision reported after the reboot matches the image.
    fun verifyBoot(revision: String): Boolean {
      // Surrounding whitespace in the reported revision is ignored. A mismatch leaves the phase
      // unchanged, so the check can be repeated.
      val matches = phase == Phase.AWAITING_REBOOT && revision.trim() == image.revision
      if (matches) phase = Phase.VERIFIED
      return matches
    }
  }

  /**
   * Each field is a tag byte, a two-byte little-endian length and the value. A truncated field or
   * a repeated tag throws.
   */
  private fun fields(payload: ByteArray): Map<Int, ByteArray> {
    val fields = linkedMapOf<Int, ByteArray>()
    var index = 0
    while (index < payload.size) {
      require(payload.size - index >= 3)
      val tag = payload[index].toInt() and 0xff
      val valueOffset = index + 3
      val valueEnd = valueOffset + read(payload, index + 1, 2).toInt()
      require(valueEnd <= payload.size && fields.put(tag, payload.copyOfRange(valueOffset, valueEnd)) == null)
      index = valueEnd
    }
    return fields
  }

  private fun value(
    fields: Map<Int, ByteArray>,
    tag: Int,
    size: Int,
  ): Long {
    val value = requireNotNull(fields[tag])
    // The value must have exactly the expected width; otherwise it throws.
    require(value.size == size)
    return read(value, 0, size)
  }

  private fun ascii(
    bytes: ByteArray,
    offset: Int,
    size: Int,
  ): String {
    // Stops at the first NUL. An empty or non-printable result throws.
    val value = bytes.copyOfRange(offset, offset + size).takeWhile { it != 0.toByte() }
    require(value.isNotEmpty() && value.all { it in 32..126 })
    return String(value.toByteArray(), Charsets.US_ASCII)
  }

  private fun frame(
    command: Int,
    payload: ByteArray = ByteArray(0),
  ): ByteArray = byteArrayOf(SOH, command.toByte(), OTA_SOT) + le(payload.size.toLong(), 2) + payload

  private fun tlv(
    tag: Int,
    value: Long,
    size: Int,
  ): ByteArray = byteArrayOf(tag.toByte()) + le(size.toLong(), 2) + le(value, size)

  /**
   * Lowest byte first, with higher bytes cut off: 0x1234 at size 2 gives 0x34, 0x12.
   */
  private fun le(
    value: Long,
    size: Int,
  ): ByteArray =
    ByteArray(size) { index -> (value ushr (index * 8)).toByte() }

  /**
   * The inverse of le: bytes are masked so they add without sign extension.
   */
  private fun read(
    bytes: ByteArray,
    offset: Int,
    size: Int,
  ): Long =
    (0 until size).fold(0L) { value, index ->
      value or ((bytes[offset + index].toLong() and 0xff) shl (index * 8))
    }

  /**
   * Returns the unsigned CRC as a Long, so it compares directly with a four-byte read.
   */
  private fun crc32(
    bytes: ByteArray,
    offset: Int = 0,
    length: Int = bytes.size,
  ): Long =
    CRC32().run {
      update(bytes, offset, length)
      value
    }
}
