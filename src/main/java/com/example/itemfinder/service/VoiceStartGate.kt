/*
 * Turns two readiness flags into at most one Block, or null when the voice session may start.
 */
package com.example.itemfinder.service

/**
 * Pre-flight gate run when a voice session is about to start. Reports the first condition that
 * blocks the start: a missing API key, then no network.
 */
object VoiceStartGate {  // object란 싱글톤 객체

    enum class Block {NOT_CONFIGURED, NO_NETWORK}

    fun check(hasApiKey: Boolean, networkAvailable: Boolean): Block? =
        when {
            // With no key and no network, the result is NOT_CONFIGURED.
            !hasApiKey -> Block.NOT_CONFIGURED
            !networkAvailable -> Block.NO_NETWORK
            else -> null
        }
}
