/*
 * Holds one membership plan's fields; every property is nullable, so callers must handle any field
 * being absent, including price, validDays and enabled.
 */
package com.example.itemfinder.network

data class MembershipPlanResponse(
    val id: String?,
    val planName: String?,
    val planType: String?,
    val price: Double?,
    val originalPrice: Double?,
    val validDays: Int?,
    val dailyUsageLimit: Int?,
    val description: String?,
    val privileges: List<String>?,
    val enabled: Boolean?,
    val sortOrder: Int?,
    val isRecommended: Boolean?,
    val discountText: String?
)
