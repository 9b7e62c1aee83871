/*
 * Where the backend lives. BASE_URL comes from BuildConfig.SERVER_BASE_URL unless the system
 * property itemfinder.server.baseUrl is set; it is read at each use, so a change takes effect
 * after NetworkConfig.clearCache. resolveImageUrl makes a server-relative image path absolute
 * against BASE_URL. AlicloudAuth holds the scheme code of the one-tap login SDK.
 */
package com.example.itemfinder.config

import com.example.itemfinder.BuildConfig
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ServerConfig {

    /** 覆盖服务器地址的系统属性（值须以 / 结尾，路径为 /api/） */
    const val BASE_URL_PROPERTY = "itemfinder.server.baseUrl"

    val BASE_URL: String
        get() = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: BuildConfig.SERVER_BASE_URL

    /**
     * 图片地址补全：空值返回 null；已是绝对地址（http/https/content/file 等）原样返回；
     * "/api/files/x" 按服务器域名补全，"files/x" 按 BASE_URL 补全。
     */
    fun resolveImageUrl(url: String?): String? {
        val trimmed = url?.trim()
        if (trimmed.isNullOrEmpty()) return null
        if (Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(trimmed)) return trimmed
        return BASE_URL.toHttpUrlOrNull()?.resolve(trimmed)?.toString() ?: trimmed
    }

    object AlicloudAuth {
        const val SCHEME_CODE = BuildConfig.ALICLOUD_SCHEME_CODE
    }
}
