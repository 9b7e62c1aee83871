/*
 * Payment request with a required product type and id; every other field is optional and defaults
 * to null.
 */
package com.example.itemfinder.network

data class CreatePaymentRequest(
    val productType: String,
    val productId: String,
    val paymentMethod: String? = null,
    val amount: Double? = null,
    val currency: String? = null,
    val description: String? = null,
    val callbackUrl: String? = null,
)
