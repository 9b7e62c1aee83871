/*
 * Request body carrying the single question posted to the help endpoint.
 */
package com.example.itemfinder.network

data class HelpRequestDto(
    val question: String
)
