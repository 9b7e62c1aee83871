/*
 * Help endpoint result: an optional answer and feature request id, plus a required in-scope flag.
 */
package com.example.itemfinder.network

data class HelpResponseDto(
    val answer: String?,
    val inScope: Boolean,
    val featureRequestId: String?
)
