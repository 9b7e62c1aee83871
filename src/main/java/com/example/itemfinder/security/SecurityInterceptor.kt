/*
 * Adds the device id header (X-Device-ID) to each request once SecurityManager is initialized.
 * The header is informational: the server must not require it, and requests go out unchanged
 * before initialization.
 */
package com.example.itemfinder.security

import okhttp3.Interceptor
import okhttp3.Response

class SecurityInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (!SecurityManager.isInitialized || request.header(HEADER_DEVICE_ID) != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().header(HEADER_DEVICE_ID, SecurityManager.getDeviceId()).build())
    }

    companion object {
        const val HEADER_DEVICE_ID = "X-Device-ID"
    }
}
