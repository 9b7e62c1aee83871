/*
 * Internal one-field object carrying a single feedback signal string.
 */
package com.example.itemfinder.network

internal data class FeedbackReportDto(val signal: String)
