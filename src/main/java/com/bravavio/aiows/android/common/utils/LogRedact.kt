/*
 * Turns identifiers, secrets, log bodies, headers and decode exceptions into loggable strings
 * without echoing the sensitive parts. The identifier maskers stand alone, and redactBody reuses
 * mac to rewrite standard MACs after its other patterns have run. decodeFailure walks the
 * exception's cause chain and keeps only class names plus a few fixed message phrases. Any Gson
 * path it finds goes through safeJsonPath, whose whitelist schemaKeys builds by reflection from
 * the schema classes given. Apart from the precompiled regexes no state is kept, so calls need no
 * order.
 */
package com.bravavio.aiows.android.common.utils

import com.google.gson.annotations.SerializedName
import com.bravavio.aiows.android.auth.phone.PhoneRegions

/**
 * 日志脱敏纯函数族：标识 / token / body / header / 解码失败信息。
 *
 * - **标识脱敏**（[email]/[userId]/[phone]/[mac]）：纯函数、无 IO。
 * - **token/密钥**：不输出任何前缀，仅 `<redacted, len=N>`。
 * - **body 敏感键**：值替换为 `<redacted>` 占位。
 * - **解码失败**（[decodeFailure]）：沿 cause 链做结构提取 + 正向白名单，不原样输出 message。
 */
object LogRedact {

    /** `user@domain` → `u**@domain`；缺 @ / 空 → `<malformed>` / `<empty>`。 */
    fun email(email: String?): String {
        // Null and empty give the same marker, so the output does not tell which one was passed.
        if (email.isNullOrEmpty()) return "<empty>"
        val at = email.indexOf('@')
        // An address starting with @ (at == 0) counts as malformed, like a missing @, so the local
        // part below is never empty.
        if (at <= 0) return "<malformed>"
        val local = email.substring(0, at)
        val domain = email.substring(at)
        return (if (local.length <= 1) "*" else "${local.first()}**") + domain
    }

    /** uid 脱敏：前 4 + *** + 后 4；过短 → `***`。 */
    fun userId(userId: String?): String {
        if (userId.isNullOrEmpty()) return "<empty>"
        // At 8 characters or fewer, the first four and last four would cover the whole id, so it
        // is hidden entirely; "abcdefghij" gives "abcd***ghij".
        if (userId.length <= 8) return "***"
        return "${userId.take(4)}***${userId.takeLast(4)}"
    }

    /**
     * 电话脱敏：`+` 开头时区号从 [PhoneRegions] 反查（取最长匹配），输出 `+区号***后4位`；
     * 未识别区号 → `+***后4位`；无 `+` → `前4位***后4位`；过短 → `<masked>`。
     */
    fun phone(phone: String?): String {
        if (phone.isNullOrEmpty()) return "<empty>"
        if (phone.length < 8) return "<masked>"
        if (phone.startsWith('+')) {
            val digits = phone.substring(1)
            // Every dial code that prefixes the digits is a candidate, and the longest wins, so a
            // short code that is a prefix of a longer match cannot cut the area code too early.
            val dial = PhoneRegions.all()
                .map { it.dialCode }
                .filter { digits.startsWith(it) }
                .maxByOrNull { it.length } // 最长匹配
            if (dial != null) {
                // 区号之后剩余位数不足以隐藏时整体隐藏
                if (dial.length + 4 >= digits.length) return "<masked>"
                return "+$dial***${phone.takeLast(4)}"
            }
            return "+***${phone.takeLast(4)}"
        }
        // Without a plus, a length of up to 8 would let the first four and last four cover
        // everything.
        if (phone.length <= 8) return "<masked>"
        return "${phone.take(4)}***${phone.takeLast(4)}"
    }

    /**
     * MAC 脱敏 `aa:bb:**:**:**:ff`；标准 17 位输出前 5 + 后 2；非 17 位取前 5 字符 + `***`。
     */
    fun mac(mac: String?): String {
        if (mac.isNullOrEmpty()) return "<empty>"
        // Other lengths show only the first five characters, so odd input is cut short rather than
        // reshaped.
        if (mac.length != 17) return "${mac.take(5)}***"
        // For "aa:bb:cc:dd:ee:ff", substring(0, 5) is "aa:bb" and substring(15) is "ff", so only
        // the first two octets and the last one survive.
        return "${mac.substring(0, 5)}:**:**:**:${mac.substring(15)}"
    }

    /** token/密钥：**不写任何前缀**，仅 `<redacted, len=N>`（null → len=0，不抛）。 */
    fun token(value: String?): String = "<redacted, len=${value?.length ?: 0}>"

    // 敏感 key 白名单正则
    private val SENSITIVE_FIELD_REGEX =
        Regex("\"(idToken|refreshToken|accessToken|authToken|sessionToken|device_token|password|pwd|secret|otp)\"\\s*:\\s*\"[^\"]*\"")
    /**
     * Only a quoted value of four to eight digits is hidden; a "code" holding other text, or an
     * unquoted number, is left as is.
     */
    private val OTP_CODE_REGEX = Regex("\"code\"\\s*:\\s*\"\\d{4,8}\"")

    /**
     * URL query 内 token 参数：替换保留 `<name>=` 前缀，只抹掉等号后的真值（直到 `&`/空白/`"`）。
     */
    private val QUERY_TOKEN_REGEX = Regex("([?&](?:access_token|id_token|refresh_token|token|api_key|apikey)=)[^&\\s\"]+", RegexOption.IGNORE_CASE)

    // 标准冒号分隔 MAC：前后不得紧邻十六进制字符
    private val STANDARD_MAC_REGEX = Regex("(?i)(?<![0-9a-f])(?:[0-9a-f]{2}:){5}[0-9a-f]{2}(?![0-9a-f])")

    /**
     * The capture stops at whitespace or ")", and only its length is reported.
     */
    private val APP_SET_KEY_REGEX = Regex("APP&SK&([^\\s)]*)")
    /**
     * The first group stops at "&", which splits the first field from the rest; the second runs to
     * whitespace or ")".
     */
    private val MCU_WIFI_REGEX = Regex("MCU&WIFI&([^\\s&)]*)&([^\\s)]*)")

    /**
     * 设备命令帧的空格分隔十六进制形态（`APP&SK&` / `MCU&WIFI&` 起始）→ 整段替换为固定占位。
     */
    private val APP_SET_KEY_HEX_REGEX = Regex("(?i)41\\s+50\\s+50\\s+26\\s+53\\s+4b\\s+26(?:\\s+[0-9a-f]{2})+")
    /**
     * Both hex patterns need at least one two-digit pair after the fixed prefix, and they swallow
     * every space-separated pair that follows.
     */
    private val MCU_WIFI_HEX_REGEX = Regex("(?i)4d\\s+43\\s+55\\s+26\\s+57\\s+49\\s+46\\s+49\\s+26(?:\\s+[0-9a-f]{2})+")

    /**
     * 请求/响应日志体脱敏（仅用于日志输出，不影响真实请求/响应体）。
     * 顺序：敏感字段 → OTP 码 → query token → 文本命令帧 → 十六进制命令帧 → 标准 MAC。
     */
    fun redactBody(body: String?): String {
        if (body.isNullOrEmpty()) return "<empty>"
        var out = body
        // Key-named values are replaced first, so their text becomes "<redacted>" before the later
        // patterns scan the body.
        out = SENSITIVE_FIELD_REGEX.replace(out, "\"$1\":\"<redacted>\"")
        out = OTP_CODE_REGEX.replace(out, "\"code\":\"<redacted>\"")
        // Group 1 keeps the "?name=" or "&name=" prefix, so "?token=abc&x=1" becomes
        // "?token=<redacted>&x=1".
        out = QUERY_TOKEN_REGEX.replace(out) { m -> "${m.groupValues[1]}<redacted>" }
        // 文本命令帧：密钥 / WiFi 名与密码只保留长度
        out = APP_SET_KEY_REGEX.replace(out) { m -> "APP&SK&<redacted,len=${m.groupValues[1].length}>" }
        out = MCU_WIFI_REGEX.replace(out) { m ->
            "MCU&WIFI&ssid=<redacted,len=${m.groupValues[1].length}>&pwd=<redacted,len=${m.groupValues[2].length}>"
        }
        // Unlike the text forms, hex frames are replaced whole, and no length is reported.
        out = APP_SET_KEY_HEX_REGEX.replace(out, "<redacted-sensitive-frame-hex>")
        out = MCU_WIFI_HEX_REGEX.replace(out, "<redacted-sensitive-frame-hex>")
        // The lookarounds stop a match inside a longer hex run; "aa:bb:cc:dd:ee:ff" becomes
        // "aa:bb:**:**:**:ff".
        out = STANDARD_MAC_REGEX.replace(out) { m -> mac(m.value) }
        return out
    }

    /**
     * The names are lower case because redactHeader lowercases the incoming name before the
     * lookup.
     */
    private val SENSITIVE_HEADERS =
        setOf("authorization", "cookie", "set-cookie", "x-auth-token", "x-api-key")

    /** header 脱敏：仅 authorization/cookie 类标 `<redacted, len=N>`；其余原样。 */
    fun redactHeader(name: String, value: String): String =
        if (name.lowercase() in SENSITIVE_HEADERS) "<redacted, len=${value.length}>" else value

    // ── decodeFailure：结构提取 + 正向白名单 ──

    private val GSON_EXPECTED_REGEX = Regex(
        "Expected (?:an? )?\\w{1,16} but was (?:BEGIN_ARRAY|END_ARRAY|BEGIN_OBJECT|END_OBJECT|NAME|STRING|NUMBER|BOOLEAN|NULL|END_DOCUMENT)\\b",
    )
    /**
     * Group 2 is empty when no path follows, and decodeFailure tests for that to skip the path.
     */
    private val GSON_LOCATION_REGEX = Regex("(at line \\d+ column \\d+)(?: path (\\S+))?")
    /**
     * Each match is either a ".name" segment, where group 1 may be empty, or an "[n]" segment,
     * where group 1 is null.
     */
    private val JSON_PATH_SEGMENT_REGEX = Regex("\\.([^.\\[]*)|\\[\\d+]")
    private val ORG_JSON_POSITION_REGEX = Regex("at character \\d+");
    private val KOTLIN_NULL_PARAMETER_REGEX = Regex("non-null is null: method \\S+, parameter (\\w+)")

    /**
     * 解码失败信息脱敏：沿 `cause` 链（最多 4 层）取类名链，并只从 message 中提取已知的固定短语：
     * 1. Gson `Expected ... but was <token>`；
     * 2. Kotlin 空安全断言的参数名；
     * 3. Gson `at line L column C`，附带的 path 逐段经 [safeJsonPath] 白名单过滤
     *    （片段须为 [schema] 类的字段名或其 @SerializedName，否则 `.<key>`）；
     * 4. org.json `at character N`。
     *
     * 输出 `<类名链>: <短语>`；无可提取短语时仅输出类名链。
     */
    fun decodeFailure(e: Throwable, vararg schema: Class<*>): String {
        // Only the exception and at most three causes are read, which also bounds a cause chain
        // that loops.
        val chain = generateSequence(e) { it.cause }.take(4).toList()
        // Anonymous classes have an empty simple name, so the full name is used for them.
        val names = chain.joinToString("<-") { it.javaClass.simpleName.ifEmpty { it.javaClass.name } }
        val messages = chain.mapNotNull { it.message }
        // Each pattern takes its first match across the whole chain, and the order of this list
        // sets the order of the output.
        val found = listOf(
            messages.firstNotNullOfOrNull { GSON_EXPECTED_REGEX.find(it)?.value },
            messages.firstNotNullOfOrNull { msg ->
                KOTLIN_NULL_PARAMETER_REGEX.find(msg)?.let { "null parameter ${it.groupValues[1]}" }
            },
            messages.firstNotNullOfOrNull { msg ->
                GSON_LOCATION_REGEX.find(msg)?.let {
                    var detail = it.groupValues[1] // at line L column C
                    val path = it.groupValues[2]
                    if (path.isNotEmpty()) {
                        detail += " path " + safeJsonPath(path, schemaKeys(schema))
                    }
                    detail
                }
            },
            messages.firstNotNullOfOrNull { ORG_JSON_POSITION_REGEX.find(it)?.value },
        ).filterNotNull()
        return if (found.isEmpty()) names else "$names: ${found.joinToString(" ")}"
    }

    private fun schemaKeys(schema: Array<out Class<*>>): Set<String> {
        val keys = mutableSetOf<String>()
        // 白名单：schema 类声明的字段名及其 @SerializedName（value 与 alternate）
        schema.forEach { cls ->
            cls.declaredFields.forEach { f ->
                val sn = f.getAnnotation(SerializedName::class.java)
                // The Java field name is whitelisted even when @SerializedName renames it, so
                // either spelling passes.
                keys.add(f.name)
                sn?.value?.let(keys::add)
                sn?.let { ann -> ann.alternate?.forEach { keys.add(it) } }
            }
        }
        return keys
    }

    private fun safeJsonPath(path: String, knownKeys: Set<String>): String {
        // A path that does not start with $ is not parsed at all.
        if (!path.startsWith('$')) return "<redacted>"
        val tail = buildString {
            // Matching begins after the $, and text that fits neither segment form is dropped.
            JSON_PATH_SEGMENT_REGEX.findAll(path, startIndex = 1).forEach { m ->
                val key = m.groups[1]?.value
                when {
                    // Indices collapse to "[]": with only items known, "$.items[3].secret" becomes
                    // "$.items[].<key>".
                    key == null -> append("[]")
                    key.isEmpty() -> append('.')
                    key in knownKeys -> { append('.'); append(key) }
                    else -> append(".<key>")
                }
            }
        }
        return "$$tail"
    }

}
