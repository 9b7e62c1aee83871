/*
 * Adds language and timezone headers to an OkHttp request builder, using the JVM defaults unless
 * others are passed. Each value goes through languageTag or timezoneId and is dropped when blank
 * or not printable ASCII, so a bad value omits its header instead of breaking the request.
 */
package com.example.itemfinder.network

import java.util.Locale
import java.util.TimeZone
import okhttp3.Request

/**
 * 客户端时区/语言标识投递：把 `Accept-Language` 与 `X-Timezone` 写入请求头。
 */
object ClientLocaleHeaders {
    const val ACCEPT_LANGUAGE: String = "Accept-Language"
    const val TIMEZONE: String = "X-Timezone"

    /** 把当前 locale / IANA 时区字符串写入 [builder] 并返回（链式）。 */
    fun applyTo(
        builder: Request.Builder,
        locale: Locale = Locale.getDefault(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ): Request.Builder {
        // header() replaces any existing value of that name rather than adding a second one.
        languageTag(locale)?.let { builder.header(ACCEPT_LANGUAGE, it) }
        timezoneId(timeZone)?.let { builder.header(TIMEZONE, it) }
        return builder
    }

    /**
     * `Locale.toLanguageTag()` 的安全版本：空 / "und" / 非 ASCII-printable 返回 null。
     */
    internal fun languageTag(locale: Locale): String? {
        val tag = locale.toLanguageTag()
        // The root locale yields "und", which names no language, so no header is sent.
        if (tag.isBlank() || tag == "und") return null
        return tag.takeIf { isHeaderSafe(it) }
    }

    /**
     * 时区 ID 为空或含非 ASCII-printable 字符（空格 / 中文 / 控制字符等）时返回 null。
     */
    internal fun timezoneId(timeZone: TimeZone): String? {
        val id = timeZone.id
        if (id.isNullOrBlank()) return null
        return id.takeIf { isHeaderSafe(it) }
    }

    private fun isHeaderSafe(value: String): Boolean {
        for (ch in value) {
            // Only 0x21 to 0x7E pass, so a single space or non-ASCII character rejects the whole
            // value, while "America/New_York" passes.
            if (ch.code < 0x21 || ch.code > 0x7E) return false
        }
        return true
    }
}
