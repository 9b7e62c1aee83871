/*
 * Declares Retrofit endpoints for listing membership plans, purchasing, activating an order, and
 * reading current status, premium check and history, all as suspend calls. Each call returns the
 * raw Retrofit Response around an ApiResponse, so callers must check the HTTP status before
 * reading the body.
 */
package com.example.itemfinder.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MembershipApiService {

    @GET("membership/plans")
    suspend fun getPlans(): Response<ApiResponse<List<MembershipPlanResponse>>>

    /**
     * planType fills the path segment of the URL, not a query parameter.
     */
    @GET("membership/plans/{planType}")
    suspend fun getPlansByType(
        @Path("planType") planType: String
    ): Response<ApiResponse<List<MembershipPlanResponse>>>

    @POST("membership/purchase")
    suspend fun purchase(
        @Body request: PurchaseMembershipRequest
    ): Response<ApiResponse<String>>

    /**
     * The order id is sent in the query string; this call has no request body.
     */
    @POST("membership/activate")
    suspend fun activate(
        @Query("orderId") orderId: String
    ): Response<ApiResponse<String>>

    /**
     * The payload type is nullable, so a successful response may carry no membership.
     */
    @GET("membership/current")
    suspend fun getCurrent(): Response<ApiResponse<UserMembershipResponse?>>

    @GET("membership/check-premium")
    suspend fun checkPremium(): Response<ApiResponse<Boolean>>

    @GET("membership/history")
    suspend fun getHistory(): Response<ApiResponse<List<UserMembershipResponse>>>

    @POST("membership/cancel-auto-renew")
    suspend fun cancelAutoRenew(): Response<ApiResponse<String>>
}
