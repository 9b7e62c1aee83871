/*
 * Payment order as the payment endpoints return it. Every field is nullable, so callers must allow
 * for any value being absent, including both amounts.
 */
package com.example.itemfinder.network

data class PaymentOrder(
    val orderId: String?,
    val userId: String?,
    val productType: String?,
    val productId: String?,
    val amount: Double?,
    val currency: String?,
    val paymentMethod: String?,
    val status: String?,
    val paymentUrl: String?,
    val expiresAt: String?,
    val description: String?,
    val thirdPartyOrderId: String?,
    val paidAt: String?,
    val callbackData: String?,
    val refundAmount: Double?,
    val refundedAt: String?
)
