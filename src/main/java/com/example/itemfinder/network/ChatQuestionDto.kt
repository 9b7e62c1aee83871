/*
 * Wraps a single chat question string in a one-field object.
 */
package com.example.itemfinder.network

data class ChatQuestionDto(val question: String)
