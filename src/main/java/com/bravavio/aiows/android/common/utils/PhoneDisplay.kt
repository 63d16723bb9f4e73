/*
 * Produces masked phone strings for display: one keeps only the last four digits, the other strips
 * a detected dial code and keeps a few leading and trailing digits around a fixed **** block. Both
 * count only digit characters, so spaces, dashes and brackets never change which branch is taken.
 */
package com.bravavio.aiows.android.common.utils

import com.bravavio.aiows.android.auth.phone.PhoneRegions

/**
 * 手机号的安全化展示辅助 (对国内/海外手机号通用，零业务语义)。
 * 要兼容各种国际格式。
 */
object PhoneDisplay {

    /**
     * 设备身份摘要：仅取数字并保护隐私 —— 超过 6 位时打码为 4 点 + 末 4 位（如 13812345678 →
     * "••••5678"），否则全打码；无数字返回 null。
     */
    fun maskedAccountSummary(raw: String?): String? {
        val digits = (raw ?: "").filter(Char::isDigit)
        return when {
            digits.isEmpty() -> null
            // For example, 1234567 has seven digits and gives ••••4567, while 123456 gives ••••
            // alone.
            digits.length >= 7 -> "••••" + digits.takeLast(4)
            else -> "••••"
        }
    }

    /**
     * 国内段手机号展示：自动识别国家/地区区号前缀并剥除后打码，如：
     * - `+8613712345678` → "137****5678"
     * - `+16501234567`   → "650****4567"
     * - `+85298761234`   → "98****34"
     *
     * <p>剥除区号后，≥ 9 位取头 3 + 尾 4 打码，7~8 位取头 2 + 尾 2 打码，更短返回 null。
     * 无 '+' 前缀时先去掉前导 '0'。
     */
    fun maskedNational(raw: String?): String? {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        var body = trimmed.filter(Char::isDigit)
        if (body.isEmpty()) return null

        // 无国际区号前缀时去掉多余前导 '0'
        if (!trimmed.startsWith("+")) {
            body = body.trimStart('0')
        }
        val region = PhoneRegions.detectRegion(trimmed)
        val codeDigits = region?.dialCode.orEmpty()
        // The dial code is removed only when the digit body starts with it, so a number entered
        // without its country code keeps all its digits.
        if (codeDigits.isNotEmpty() && body.startsWith(codeDigits)) {
            body = body.substring(codeDigits.length)
        }
        // 长号保留头 3 尾 4，中等长度保留头 2 尾 2，短号（< 7 位）不展示
        return when {
            body.length >= 9 -> body.take(3) + "****" + body.takeLast(4)
            body.length >= 7 -> body.take(2) + "****" + body.takeLast(2)
            else -> null
        }
    }
}
