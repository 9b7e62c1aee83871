/*
 * Holds the device id that login, heartbeat and version checks send: a random UUID created on
 * first use and kept in SharedPreferences, so it stays the same across launches. initialize must
 * run first (NetworkConfig.initialize does it); before that getDeviceId throws.
 */
package com.example.itemfinder.security

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

object SecurityManager {

    private const val PREFS_NAME = "security_prefs"
    private const val KEY_DEVICE_ID = "device_id"

    @Volatile
    private var prefs: SharedPreferences? = null

    val isInitialized: Boolean get() = prefs != null

    fun initialize(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /** 设备ID（Kotlin 属性写法与 getDeviceId() 两种调用方式都有） */
    val deviceId: String
        @JvmName("deviceId") get() = getDeviceId()

    @Synchronized
    fun getDeviceId(): String {
        val sp = prefs ?: throw IllegalStateException("SecurityManager 未初始化")
        sp.getString(KEY_DEVICE_ID, null)?.let { return it }
        val id = UUID.randomUUID().toString()
        sp.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }
}
