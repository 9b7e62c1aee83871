/*
 * One recognized item: a required name, with an optional category, confidence and category id.
 */
package com.example.itemfinder.network

data class RecognizedItem(
    val name: String,
    val category: String? = null,
    val confidence: String? = null,
    val categoryId: String? = null
)
