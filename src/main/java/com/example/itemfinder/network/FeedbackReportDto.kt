/*
 * One-field object carrying a single feedback signal string.
 */
package com.example.itemfinder.network

data class FeedbackReportDto(val signal: String)
