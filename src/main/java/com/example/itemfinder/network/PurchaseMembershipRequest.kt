/*
 * Request body for buying a plan: only planId is required, and the other fields default to null.
 */
package com.example.itemfinder.network

data class PurchaseMembershipRequest(
    val planId: String,
    val paymentMethod: String? = null,
    val autoRenew: Boolean? = null,
    val couponCode: String? = null
)
