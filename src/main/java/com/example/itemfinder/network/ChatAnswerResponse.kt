/*
 * Holds a chat answer text together with a degraded flag.
 */
package com.example.itemfinder.network

data class ChatAnswerResponse(
    val answer: String,
    val degraded: Boolean,
)
